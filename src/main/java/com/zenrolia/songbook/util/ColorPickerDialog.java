/*
 * Shows a color chooser dialog with a six-column palette grid, an alpha seek bar, a hex text field
 * and a preview swatch, and keeps all four in step. Palette entries are always stored opaque,
 * while the seek bar holds the alpha, and colorWithAlpha joins the two. Tapping a swatch, dragging
 * the seek bar or typing a valid hex value each updates the others. updateHex detaches the text
 * watcher while it writes, so its own text is not parsed back. Only the OK button reports the tag
 * and the combined color to the listener; both buttons dismiss the dialog.
 */
package com.zenrolia.songbook.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrolia.songbook.R;

public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, TextWatcher {
    /**
     * Receives the caller's tag unchanged along with the chosen ARGB color, so one listener can
     * serve several pickers.
     */
    public interface OnClickListener {
        void onClick(Object tag, int color);

    }

    ;

    private Object tag;
    private OnClickListener onClickListener;

    private View colorPreview;
    private EditText hexColor;
    private SeekBar alphaSeekBar;
    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private ColorAdapter adapter;

    /**
     * Static, so every dialog shares it. The last slot is a custom slot that indexForColor
     * overwrites with any color not found among the other entries, so a custom color stays in the
     * grid for later dialogs.
     */
    private static int[] colors = {Color.BLACK, Color.rgb(172, 108, 20), Color.rgb(229, 144, 26), Color.rgb(241, 247, 229),
            Color.rgb(166, 211, 235), Color.rgb(0, 120, 164), Color.rgb(28, 83, 121), Color.rgb(242, 81, 15), Color.rgb(242, 194, 15),
            Color.rgb(9, 187, 168), Color.rgb(26, 140, 144), Color.rgb(115, 72, 13), Color.rgb(252, 119, 16), Color.rgb(229, 229, 229),
            Color.rgb(164, 164, 164), Color.rgb(121, 121, 121), Color.rgb(61, 61, 61), Color.rgb(249, 248, 3), Color.rgb(255, 3, 6),
            Color.rgb(217, 0, 156), Color.rgb(3, 255, 64), Color.rgb(3, 64, 255), Color.WHITE, Color.LTGRAY};

    public ColorPickerDialog(Context context, Object tag, int initialColor, OnClickListener onClickListener) {
        super(context);
        this.tag = tag;
        this.onClickListener = onClickListener;
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        View v = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
        setView(v);
        colorPreview = v.findViewById(R.id.colorPreview);
        alphaSeekBar = v.findViewById(R.id.alphaSeekBar);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags refresh the hex text and preview; programmatic setProgress calls
                // from the constructor and afterTextChanged leave that to their caller.
                if (b) {
                    int color = adapter.getColor();
                    updateHex(color);
                    updatePreview(color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        hexColor = v.findViewById(R.id.hexText);
        hexColor.addTextChangedListener(this);
        recyclerView = v.findViewById(R.id.recyclerView);
        // Six columns over the 24 palette entries gives four rows.
        layoutManager = new GridLayoutManager(context, 6);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ColorAdapter();
        recyclerView.setAdapter(adapter);
        // A color that is not a palette entry lands in the custom last slot here; its alpha is
        // dropped and restored through the seek bar on the next line.
        adapter.setColor(initialColor);
        // updateHex and updatePreview read alpha from the seek bar, so they run after setProgress.
        alphaSeekBar.setProgress(Color.alpha(initialColor));
        updateHex(initialColor);
        updatePreview(initialColor);
    }

    /**
     * Combines the selected opaque palette color with the seek bar progress as alpha; for example,
     * palette 0xFF0078A4 with progress 128 gives 0x800078A4.
     */
    public int colorWithAlpha() {
        return ColorUtils.setAlphaComponent(adapter.getColor(), alphaSeekBar.getProgress());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel only dismisses, so the listener never hears about a cancelled pick.
        if (which == BUTTON_POSITIVE) {
            onClickListener.onClick(tag, colorWithAlpha());
        }
        dismiss();
    }

    public void updateHex(int color) {
        // %08X prints all four ARGB bytes as eight uppercase hex digits, e.g. 0x800078A4 becomes
        // "#800078A4", which Color.parseColor accepts again in afterTextChanged.
        String hex = String.format("#%08X", ColorUtils.setAlphaComponent(color, alphaSeekBar.getProgress()));
        // Without detaching the watcher, setText would fire afterTextChanged, which would re-parse
        // the text and reselect the color in the adapter.
        hexColor.removeTextChangedListener(this);
        hexColor.setText(hex);
        hexColor.addTextChangedListener(this);
    }

    public void afterTextChanged(Editable s) {
        try {
            if (s.length() == 0) return; // nothing entered
            // Color.parseColor accepts "#RRGGBB" (taken as opaque) and "#AARRGGBB"; partly typed
            // text throws and is ignored below. For "#80FF0000", the adapter selects opaque red in
            // the custom slot, because it is not a palette entry, and the seek bar moves to 128.
            int color = Color.parseColor(s.toString());
            adapter.setColor(color);
            // This setProgress is programmatic, so the seek bar listener does not rewrite the text
            // the user is typing.
            alphaSeekBar.setProgress(Color.alpha(color));
            updatePreview(color);
        } catch (IllegalArgumentException e) {
            // ignore incomplete color definition
        }
    }

    public void updatePreview(int color) {
        colorPreview.setBackgroundColor(ColorUtils.setAlphaComponent(color, alphaSeekBar.getProgress()));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

        /**
         * The click handler reads the layout position at click time, so a recycled holder selects
         * whatever entry it currently shows.
         */
        public class ColorViewHolder extends RecyclerView.ViewHolder {

            public int color;

            public ColorViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Redraws the old selection to remove its stroke and the new one to add
                        // it; the alpha on the seek bar is kept.
                        notifyItemChanged(selectedPos);
                        selectedPos = getLayoutPosition();
                        notifyItemChanged(selectedPos);
                        int c = getColor();
                        updateHex(c);
                        updatePreview(c);
                    }
                });
            }
        }

        /**
         * NO_POSITION until setColor runs; getColor then falls back to the first palette entry.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        /**
         * Searches every slot except the last; a miss writes the color into the last slot and
         * returns its index, so the result always points at an entry equal to color. A duplicate
         * resolves to its first match.
         */
        private int indexForColor(int color) {
            for (int i = 0; i < colors.length - 1; i++) {
                if (colors[i] == color) return i;
            }
            colors[colors.length - 1] = color;
            return colors.length - 1;
        }

        public void setColor(int color) {
            // Forcing full alpha lets a translucent input such as 0x80000000 match the opaque
            // palette entry, here black at index 0.
            color = ColorUtils.setAlphaComponent(color, 255);
            notifyItemChanged(selectedPos);
            selectedPos = indexForColor(color);
            notifyItemChanged(selectedPos);
            recyclerView.scrollToPosition(selectedPos);
        }

        public int getColor() {
            if (selectedPos >= 0) return colors[selectedPos];
            return colors[0];
        }

        @NonNull
        @Override
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each swatch is a bare View that fills its cell's width at 40 dp high; its look comes
            // entirely from the background set in onBindViewHolder.
            View v = new View(parent.getContext());
            ViewGroup.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp2px(40, parent.getResources()));
            v.setLayoutParams(layoutParams);
            return new ColorViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
            int color = colors[position];
            View v = holder.itemView;
            // A new drawable on every bind ensures that a previous selection's stroke never
            // carries over to a recycled view.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(color);
            if (position == selectedPos) {
                shape.setStroke(dp2px(5, recyclerView.getResources()), Color.GRAY);
            }
            v.setBackground(shape);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        /**
         * Converts dp to pixels and truncates the result, e.g. 40 dp at density 2.0 gives 80 px.
         */
        private int dp2px(int dp, Resources resources) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    resources.getDisplayMetrics());
        }
    }
}
