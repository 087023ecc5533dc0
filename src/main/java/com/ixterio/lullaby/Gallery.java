/*
 * Drives a list of images with a header: add() works out each item's display height from the
 * resource's bounds and appends it to the adapter. getView binds text, height and a like button,
 * showing a cached bitmap or starting a background load with a progress bar. Likes live in
 * likedPositions, are written through LikeList on every tap, and can be read back with
 * getLikeList. The context must be a MainActivity, and destroy clears items, cache and likes.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;

import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;

import java.util.ArrayList;

public class Gallery {
    private Context context;
    private MainActivity mainActivity;
    private View rootView;

    /**
     * Filled with a copy of the active sounds, so later likes do not change the caller's list.
     */
    private ArrayList<Integer> likedPositions = new ArrayList<>();
    private LruCache<String, Bitmap> bitmapCache;

    public Gallery(Context context, View rootView, ArrayList<Integer> activeSounds) {
        this.context = context;
        this.mainActivity = (MainActivity)context;
        this.rootView = rootView;
        this.likedPositions.addAll(activeSounds);

        // Get the Max available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        // Create a new Cache
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            public int byteCountOf(Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            // Integer division rounds down, so a bitmap under 1 KB counts as zero toward the
            // budget.
            protected int sizeInKb(String key, @NonNull Bitmap bitmap) {
                return byteCountOf(bitmap) / 1024;
            }

            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                return sizeInKb(key, value);
            }
        };

        final View headerView = mainActivity.getLayoutInflater().inflate(R.layout.gallery_list_header, null);
        ListView galleryListView = (ListView) rootView.findViewById(R.id.gallery_list);
        // Adding a header makes ListView wrap the adapter in a HeaderViewListAdapter, which add
        // and destroy unwrap to reach this adapter.
        galleryListView.addHeaderView(headerView);
        galleryListView.setCacheColorHint(Color.TRANSPARENT);

        GalleryListViewAdapter adapter = new GalleryListViewAdapter();

        galleryListView.setAdapter(adapter);
    }

    public class GalleryListViewAdapter extends BaseAdapter {
        private ArrayList<ItemHolder> items;

        GalleryListViewAdapter() {
            this.items = new ArrayList<>();
            this.items.clear();
        }

        public void add(int itemResId, String itemText, int sndPosition, int imgSizeWidth, int imgSizeHeight) {
            // The item records its own index as the list size at the time it is added.
            ItemHolder item = new ItemHolder(itemResId, this.items.size(), itemText, imgSizeWidth, imgSizeHeight, sndPosition);
            this.items.add(item);
        }

        public void clear() {
            items.clear();
        }

        @Override
        public int getCount() {return items.size();}

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_item, null);
            } else {
                view = convertView;
            }

            // HeaderViewListAdapter has already subtracted the header, so position indexes items
            // directly.
            final int sndPosition = items.get(position).sndPosition;
            ImageView image = (ImageView) view.findViewById(R.id.gallery_image);
            // Listeners are set again on every bind so a recycled row acts on its current sound.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).startImagesAndHideGallery(sndPosition);
                }
            });
            AppCompatButton like = (AppCompatButton) view.findViewById(R.id.like);
            like.setSelected(likedPositions.contains(sndPosition));
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        // Every occurrence is removed, since the list may hold the same position
                        // more than once.
                        while (likedPositions.indexOf(sndPosition) != -1) {
                            likedPositions.remove(likedPositions.indexOf(sndPosition));
                        }
                    } else {
                        likedPositions.add(sndPosition);
                    }
                    // The selected state is read back from the list rather than flipped, so it
                    // always matches what gets saved.
                    v.setSelected(likedPositions.contains(sndPosition));
                    // The whole like list is written after each tap.
                    LikeList.saveLikeListInSharedPreferences(context, likedPositions);
                }
            });

            TextView text = (TextView) view.findViewById(R.id.gallery_text);
            // The font is loaded from assets on every bind.
            Typeface latoFont = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");
            text.setTypeface(latoFont);
            text.setText(items.get(position).itemText);

            // Only the height is set from the item; the width comes from the layout.
            image.getLayoutParams().height = items.get(position).imgSizeHeight;

            Bitmap bm = null;
            // The cache is keyed by the resource id as a string, the same key used for every row
            // showing that resource.
            if (bitmapCache != null) {
                bm = bitmapCache.get(String.valueOf(items.get(position).itemResId));
                if (bm != null) {
                    image.setImageBitmap(bm);
                }
            }
            ProgressBar progress = (ProgressBar)view.findViewById(R.id.gallery_progress);
            if (bm == null) {
                // Tags the view with its row position and progress bar before the asynchronous
                // load starts, and receives the shared cache.
                image.setTag(new ImageHolder(position, progress));
                progress.setVisibility(ProgressBar.VISIBLE);
                BitmapLoaderFromResource.loadBitmap(context, items.get(position).itemResId, image,
                        items.get(position).imgSizeWidth, items.get(position).imgSizeHeight, Bitmap.Config.RGB_565, bitmapCache);
            } else {
                // INVISIBLE rather than GONE keeps the progress bar's space in the row layout.
                progress.setVisibility(ProgressBar.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Only the bounds are decoded, so no pixel memory is allocated here. For example, a 1080x1440
     * resource with imgSize 540 gives scale 0.5 and a size of 540x720.
     */
    public void add(int itemResId, String itemText, int sndPosition, int imgSize) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeResource(mainActivity.getResources(), itemResId, bitmapOptions);

        float scaleValue = (float)imgSize / bitmapOptions.outWidth;
        int outWidth = imgSize;
        int outHeight = (int)(bitmapOptions.outHeight * scaleValue);

        // The ListView holds a HeaderViewListAdapter because of the header, so the real adapter is
        // taken from getWrappedAdapter.
        GalleryListViewAdapter adapter = (GalleryListViewAdapter)((HeaderViewListAdapter)((ListView) rootView.findViewById(R.id.gallery_list)).getAdapter()).getWrappedAdapter();
        adapter.add(itemResId, itemText, sndPosition, outWidth, outHeight);
    }

    public void destroy() {
        // Clears the rows, drops all cached bitmaps and forgets the likes held in memory; saved
        // likes are not touched.
        GalleryListViewAdapter adapter = (GalleryListViewAdapter)((HeaderViewListAdapter)((ListView) rootView.findViewById(R.id.gallery_list)).getAdapter()).getWrappedAdapter();
        adapter.clear();

        bitmapCache.evictAll();
        likedPositions.clear();
    }

    /**
     * Returns the live list, so changes made by the caller are seen by the gallery.
     */
    public ArrayList<Integer> getLikeList() {
        return likedPositions;
    }

    public boolean isShown() {
        return ((ListView) this.rootView.findViewById(R.id.gallery_list)).isShown();
    }

    /**
     * The position is in ListView terms, where the header takes position 0.
     */
    public void setSelected(int position) {
        ((ListView) this.rootView.findViewById(R.id.gallery_list)).setSelection(position);
    }
}
