/*
 * Builds the chooser view once and keeps two lists: the chain of folders from root to the current
 * one, and the current folder's sub-folders. Each list backs its own adapter. Every tap on either
 * list goes through navigateTo, which refills both lists and notifies both adapters. The chosen
 * folder is kept apart from the current one and changes only through a row's check box, so it
 * survives navigation.
 */
package com.braneno.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view of a folder chooser, to be put in a dialog (R.layout.file_list): the folders from the
 * root down to the current one (a tap goes back there), the current path, and its sub-folders (a tap
 * enters one, its check box chooses it).
 */
public final class DirChooserDialog {
    private final LayoutInflater inflater;
    private final File root;
    private final View view;
    private final TextView textDir;
    private final Gallery parentList;
    /**
     * The adapters hold these same list objects, so navigateTo clears and refills them in place
     * and then notifies.
     */
    private final List<File> parents = new ArrayList<File>();
    private final List<File> dirs = new ArrayList<File>();
    private final FolderAdapter parentsAdapter = new FolderAdapter(parents, R.layout.parent_list_item);
    private final FolderAdapter dirsAdapter = new FolderAdapter(dirs, R.layout.file_item);
    /**
     * At most one folder; null when nothing is checked.
     */
    private File chosen;

    public DirChooserDialog(final LayoutInflater inflater, final File root) {
        this.inflater = inflater;
        this.root = root;
        view = inflater.inflate(R.layout.file_list, null);
        textDir = (TextView) view.findViewById(R.id.text_dir);
        parentList = (Gallery) view.findViewById(R.id.parent_list);
        parentList.setAdapter(parentsAdapter);
        parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                navigateTo(parents.get(position));
            }
        });
        final ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(dirsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                navigateTo(dirs.get(position));
            }
        });
        // If root cannot be listed, navigateTo returns early, so both lists stay empty and the
        // path text is not set.
        navigateTo(root);
    }

    /**
     * Shows the folders in dir; a dir outside the root or not a folder is ignored.
     */
    public void navigateTo(final File dir) {
        // listFiles gives null when dir is not a folder or cannot be read, which ends the call
        // with nothing changed.
        final File[] files = dir.listFiles();
        // The check compares absolute path strings by prefix, so it accepts root itself and any
        // path that begins with root's path.
        if (files == null || !dir.getAbsolutePath().startsWith(root.getAbsolutePath()))
            return;
        parents.clear();
        // Walks up parent by parent while still under root; add(0) puts root first and dir last,
        // e.g. root /a and dir /a/b/c give [/a, /a/b, /a/b/c].
        for (File f = dir; f != null && f.getAbsolutePath().startsWith(root.getAbsolutePath()); f = f.getParentFile())
            parents.add(0, f);
        dirs.clear();
        // File order compares paths, so sub-folders appear by name; plain files are dropped after
        // sorting.
        Arrays.sort(files);
        for (final File f : files)
            if (f.isDirectory())
                dirs.add(f);
        textDir.setText(dir.getAbsolutePath());
        parentsAdapter.notifyDataSetChanged();
        // Selects the last entry so the gallery shows the current folder.
        parentList.setSelection(parents.size() - 1);
        dirsAdapter.notifyDataSetChanged();
    }

    public View getView() {
        return view;
    }

    /**
     * The absolute path of the checked folder, null when none is chosen.
     */
    public String getDirectory() {
        return chosen == null ? null : chosen.getAbsolutePath();
    }

    private final class FolderAdapter extends BaseAdapter {
        private final List<File> folders;
        private final int layout;

        FolderAdapter(final List<File> folders, final int layout) {
            this.folders = folders;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(final int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(layout, parent, false);
            final File folder = folders.get(position);
            // A file system root has an empty name, so its absolute path is shown instead.
            final String name = folder.getName().length() == 0 ? folder.getAbsolutePath() : folder.getName();
            final CompoundButton check = (CompoundButton) convertView.findViewById(R.id.file_check);
            // A row whose layout has no file_check view is a parent item, and its root view is
            // used as the text view.
            if (check == null) {
                ((TextView) convertView).setText(name);
                return convertView;
            }
            ((TextView) convertView.findViewById(R.id.file_text)).setText(name);
            // Not focusable, so a tap on the row still enters the folder.
            check.setFocusable(false);
            // Set on every bind, because a recycled row may still show the check of another
            // folder.
            check.setChecked(folder.equals(chosen));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the box: checked makes this folder the chosen
                    // one, unchecked clears it. Redrawing all rows then unchecks any other row, so
                    // only one folder stays checked.
                    chosen = check.isChecked() ? folder : null;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
