/*
 * Shows a grid of additional sounds and lets the user pick one for a player row. The adapter walks
 * PositionSwitcher's order and keeps each index other than currentPosition that has both a
 * positive sound id and a positive photo id. A tap calls changePlayerSound with the dialog's
 * imagePosition and actualSoundIndex plus the chosen index, then dismisses the dialog.
 */
package com.ixterio.lullaby;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ixterio.lullaby.util.PositionSwitcher;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog listing additional sounds that can replace the one at currentPosition in the given player
 * row of the sound at imagePosition.
 */
public class AddSoundsChoiceDialog extends Dialog {
    /**
     * Used for inflating views, loading assets and resources, and receiving the chosen sound.
     */
    ImagesActivity activity;

    /**
     * imagePosition and actualSoundIndex are not read here; they are handed unchanged to
     * changePlayerSound.
     */
    final int imagePosition;
    final int actualSoundIndex;
    final int currentPosition;

    public AddSoundsChoiceDialog(@NonNull ImagesActivity activity, int imagePosition, int actualSoundIndex, int currentPosition) {
        super(activity, R.style.transparentDialogTheme);

        this.activity = activity;
        this.imagePosition = imagePosition;
        this.actualSoundIndex = actualSoundIndex;
        this.currentPosition = currentPosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent, so the layout's root layout params are not applied from a
        // container.
        setContentView(activity.getLayoutInflater().inflate(R.layout.add_sounds_dlg, null));

        // The font is loaded from assets each time the dialog is created and applied to the title
        // and the cancel button.
        Typeface latoFont = Typeface.createFromAsset(activity.getAssets(), "Lato-Black.ttf");
        ((TextView) this.findViewById(R.id.add_sounds_title)).setTypeface(latoFont);

        ((Button) this.findViewById(R.id.add_sounds_button_cancel)).setTypeface(latoFont);
        this.findViewById(R.id.add_sounds_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((GridView) this.findViewById(R.id.add_sounds_list)).setAdapter(new AdditionalSoundsListAdapter(activity, R.layout.add_sounds_list_item, currentPosition));
    }

    /**
     * Extends ArrayAdapter but never adds items to it; the count and the rows come from the
     * positions list, which is why getItem returns null.
     */
    public class AdditionalSoundsListAdapter extends ArrayAdapter<String> {
        ImagesActivity activity;

        /**
         * Indexed by sound index, not by grid row, so the string array must have an entry for
         * every index that can reach positions.
         */
        final ArrayList<String> names;
        /**
         * Maps each grid row to a sound index, in the order PositionSwitcher reports them.
         */
        final ArrayList<Integer> positions = new ArrayList<>();
        final int layoutResId;
        final int currentPosition;

        public AdditionalSoundsListAdapter(@NonNull ImagesActivity activity, int layoutResourceId, int currentPosition) {
            super(activity, layoutResourceId);
            this.activity = activity;

            this.names = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.additional_sounds)));
            this.layoutResId = layoutResourceId;
            this.currentPosition = currentPosition;

            PositionSwitcher positionSwitcher = new PositionSwitcher(activity);

            // For example, if the switched order is 3, 0, 5 and currentPosition is 0, the grid
            // shows 3 then 5, provided both have sound and photo ids.
            for(int s = 0; s < positionSwitcher.size(); s++) {
                int index = positionSwitcher.getSwitchedPosition(s);

                // The sound already in the slot is left out, and an index lacking either a sound
                // or a photo id is skipped.
                if (index != currentPosition &&
                    activity.getAdditionalSoundId(index) > 0 &&
                    activity.getAdditionalPhotoId(index) > 0) {
                    positions.add(index);
                }
            }
        }

        @Nullable
        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is; every field and the click listener are set again
            // below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResId, null);
            }

            // Converts the grid row to the sound index used for the photo, the name and the
            // callback.
            final int sndPosition = positions.get(position);

            AppCompatImageView image = (AppCompatImageView) convertView.findViewById(R.id.addSoundListItemImage);
            image.setImageResource(activity.getAdditionalPhotoId(sndPosition));
            // The photo is tinted with the orange button colour.
            image.setColorFilter(activity.getResources().getColor(R.color.orange_buttons));
            ((TextView) convertView.findViewById(R.id.addSoundListItemName)).setText(names.get(sndPosition));

            // The listener is replaced on every bind so a recycled row reports its current sound
            // index, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player change is made first, then the outer dialog is dismissed.
                    activity.changePlayerSound(imagePosition, actualSoundIndex, sndPosition);
                    dismiss();
                }
            });

            return convertView;
        }
    }
}
