#!/usr/bin/env bash
# Generates R classes and the resources apk with Debian's aapt, and puts the AARs' classes on the
# class path (Maven puts no AAR there). Run by Maven in generate-sources; see pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt1 reads these resources (built for aapt2) once ids are items, android: attrs carry no
  # format inside declare-styleable, and every @+id is declared up front.
  for f in "$dir"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    perl -0pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s{(<declare-styleable\b.*?</declare-styleable>)}{ my $s = $1; $s =~ s{<attr\b[^>]*name="android:[^"]+"[^>]*>}{ (my $a = $&) =~ s/\s+format="[^"]*"//; $a }ge; $s }gse' "$f"
  done
  mkdir -p "$dir/res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$dir/res" || true; } | sed 's/@+id\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'; } > "$dir/res/values/generated_ids.xml"
  res_args+=(-S "$dir/res")
  packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.blogspot.fentaro.familytree
PROPS
