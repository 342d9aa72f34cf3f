package com.braneno.goodfonandroid.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.PreferencesMan;

/**
 * The size part of the download dialog: the original size (checkBox1), or a width and height picked
 * with two seek bars, which may keep the original's aspect. The picked size is remembered for the
 * next dialog.
 */
public final class DialogBox {
    private final View layout;
    private final CheckBox originalCheckBox;
    private final CheckBox keepAspectCheckBox;
    private final SeekBar widthSeek;
    private final SeekBar heightSeek;
    private final TextView widthIndicator;
    private final TextView heightIndicator;
    /** height / width of the original, or of the remembered size when the original's is unknown */
    private final float aspect;

    /** origW and origH are the original's sizes, 0 when unknown. */
    public DialogBox(LayoutInflater inflater, int origW, int origH) {
        layout = inflater.inflate(R.layout.download_dialog, null);
        final Context context = layout.getContext();
        originalCheckBox = (CheckBox) layout.findViewById(R.id.checkBox1);
        keepAspectCheckBox = (CheckBox) layout.findViewById(R.id.download_dialog_keep_aspect_checkbox);
        widthSeek = (SeekBar) layout.findViewById(R.id.download_dialog_width_seek);
        heightSeek = (SeekBar) layout.findViewById(R.id.download_dialog_height_seek);
        widthIndicator = (TextView) layout.findViewById(R.id.download_dialog_width_indicator);
        heightIndicator = (TextView) layout.findViewById(R.id.download_dialog_height_indicator);
        final View adjustPanel = layout.findViewById(R.id.download_dialog_adjust_panel);

        // the bars reach the original's sizes, or twice the screen's when those are unknown
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenMax = Math.max(dm.widthPixels, dm.heightPixels);
        widthSeek.setMax(origW > 0 ? origW : 2 * screenMax);
        heightSeek.setMax(origH > 0 ? origH : 2 * screenMax);
        final int width = PreferencesMan.getDownloadWidth(context, dm.widthPixels);
        final int height = PreferencesMan.getDownloadHeight(context, dm.heightPixels);
        aspect = origW > 0 && origH > 0 ? (float) origH / origW : (float) height / width;

        final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && keepAspectCheckBox.isChecked()) {
                    if (seekBar == widthSeek) {
                        heightSeek.setProgress(Math.round(progress * aspect));
                    } else {
                        widthSeek.setProgress(Math.round(progress / aspect));
                    }
                }
                showSizes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        widthSeek.setOnSeekBarChangeListener(seekListener);
        heightSeek.setOnSeekBarChangeListener(seekListener);
        widthSeek.setProgress(width);
        heightSeek.setProgress(height);
        showSizes();

        // the size bars are shown only when the original size is not wanted
        adjustPanel.setVisibility(originalCheckBox.isChecked() ? View.GONE : View.VISIBLE);
        originalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adjustPanel.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
    }

    public View getViewLayout() {
        return layout;
    }

    /** The picked size as "WxH", remembered for the next dialog. */
    public String getSizesAnswer() {
        final Context context = layout.getContext();
        PreferencesMan.saveDownloadWidth(context, getWidth());
        PreferencesMan.saveDownloadHeight(context, getHeight());
        return getWidth() + "x" + getHeight();
    }

    public boolean isOriginalSizes() {
        return originalCheckBox.isChecked();
    }

    private void showSizes() {
        final Context context = layout.getContext();
        widthIndicator.setText(context.getString(R.string.downw) + ": " + getWidth());
        heightIndicator.setText(context.getString(R.string.downh) + ": " + getHeight());
    }

    private int getWidth() {
        return Math.max(1, widthSeek.getProgress());
    }

    private int getHeight() {
        return Math.max(1, heightSeek.getProgress());
    }
}
