/*
 * Binds PlayActivity's list of file names to rows, each holding a check box and a name. Each row's
 * checked state lives in a SparseBooleanArray keyed by position, not in the views, because
 * convertView rows are reused for other positions. getView rebinds both widgets on every call.
 * isChecked, getCheckedCount, setAllChecked, removeItem and clear all read or rewrite that same
 * array. The adapter's context must be a PlayActivity, because a tap on a name casts the context
 * to it.
 */
package com.seldenia;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * PlayActivity's file list: each row a check box and the file name. Checked states are kept by
 * position; tapping a name opens the file.
 */
public class PlaybackAdapter extends ArrayAdapter<String> {
    /**
     * A position with no key reads as false, so a new row starts unchecked.
     */
    private SparseBooleanArray checked = new SparseBooleanArray();

    public PlaybackAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.playback_item, parent, false);
        final String name = getItem(position);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
        // The old listener is detached first. A reused row's listener still writes to its former
        // position, and setChecked would fire it with this row's state.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked.get(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                checked.put(position, isChecked);
            }
        });
        TextView fileName = (TextView) row.findViewById(R.id.fileName);
        fileName.setText(name);
        fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayActivity) getContext()).openFile(name);
            }
        });
        return row;
    }

    public boolean isChecked(int position) {
        return checked.get(position);
    }

    public int getCheckedCount() {
        int count = 0;
        // Only positions below getCount are counted, so keys past the end of the list are ignored.
        for (int i = 0; i < getCount(); i++) {
            if (checked.get(i)) {
                count++;
            }
        }
        return count;
    }

    public void setAllChecked(boolean all) {
        for (int i = 0; i < getCount(); i++) {
            checked.put(i, all);
        }
    }

    /**
     * Removes the file's row; the rows after it keep their checked states.
     */
    public void removeItem(String name) {
        int removed = getPosition(name);
        SparseBooleanArray shifted = new SparseBooleanArray();
        // The array is rebuilt with keys shifted down past the removed row. For example, with rows
        // 0 to 3 and row 1 removed, row 0 keeps key 0 and rows 2 and 3 move to keys 1 and 2.
        for (int i = 0; i < getCount(); i++) {
            if (i != removed) {
                shifted.put(i < removed ? i : i - 1, checked.get(i));
            }
        }
        checked = shifted;
        // The keys are rebuilt before remove, which notifies the list, so the redraw reads
        // positions that already match the shortened list.
        remove(name);
    }

    @Override
    public void clear() {
        // The states are dropped as well, so a refilled list starts with every row unchecked.
        checked.clear();
        super.clear();
    }
}
