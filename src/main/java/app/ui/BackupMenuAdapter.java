/*
 * Supplies list rows for a menu of checkable backup options, drawing from the public menus list
 * that callers assign after construction. getView inflates a row or reuses one, keeps its three
 * text views in a BackupViewHolder stored as the row's tag, and styles the row by the Menu's
 * checked state. A checked row gets the checked icon text, no end padding and a bold title, while
 * an unchecked row gets the unchecked icon, density-scaled padding and a normal title.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Menu;

import java.util.List;

public final class BackupMenuAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public String uncheckedIcon;
    public String checkedIcon;
    public int uncheckedPadding;

    public List<Menu> menus = null;

    /**
     * With a null activity the constructor returns early and leaves inflater and both icon strings
     * null, so getView needs an instance built from a real activity.
     */
    public BackupMenuAdapter(FragmentActivity activity, float density) {
        if (activity == null) {
            return;
        }
        this.inflater = LayoutInflater.from(activity);
        this.uncheckedIcon = activity.getString(R.string.i_check_o);
        this.checkedIcon = activity.getString(R.string.i_checked);
        // Converts 4 density-independent pixels to whole pixels by truncation, for example density
        // 1.5 gives 6 and density 2.75 gives (int) 11.0 = 11.
        this.uncheckedPadding = (int) (density * 4);
    }

    public final int getCount() {
        return this.menus == null ? 0 : this.menus.size();
    }

    public final Object getItem(int index) {
        // Returns a new empty Menu instead of throwing when the list is unset or the index is out
        // of range, for example index 5 on a three-item list.
        return this.menus != null && index >= 0 && index < this.menus.size() ? this.menus.get(index) : new Menu();
    }

    public final long getItemId(int index) {
        // The position doubles as the id, so ids follow the row's place in the list rather than
        // the Menu itself.
        return index;
    }

    public final View getView(int position, View row, ViewGroup parent) {
        BackupViewHolder viewHolder;
        // A recycled row already carries its holder in the tag, so the findViewById lookups happen
        // only once per inflated row.
        if (row == null) {
            row = this.inflater.inflate(R.layout.item_backup, parent, false);
            viewHolder = new BackupViewHolder();
            viewHolder.iconView = row.findViewById(R.id.icCheck);
            viewHolder.titleView = row.findViewById(R.id.tvName);
            viewHolder.descriptionView = row.findViewById(R.id.tvDescription);
            row.setTag(viewHolder);
        } else {
            viewHolder = (BackupViewHolder) row.getTag();
        }
        // Uses the same bounds rule as getItem, so a position outside the list renders an empty
        // Menu.
        Menu menu = this.menus != null && position >= 0 && position < this.menus.size() ? this.menus.get(position) : new Menu();
        if (menu != null) {
            viewHolder.iconView.setText(menu.isChecked() ? this.checkedIcon : this.uncheckedIcon);
            viewHolder.iconView.setPadding(0, 0, menu.isChecked() ? 0 : this.uncheckedPadding, 0);
            viewHolder.titleView.setTypeface(null, menu.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
            viewHolder.titleView.setText(menu.getTitle());
            viewHolder.descriptionView.setText(menu.getDescription());
        }
        return row;
    }

    public final class BackupViewHolder {
        public TextView iconView;
        public TextView titleView;
        public TextView descriptionView;
    }
}
