/*
 * Presents a wrapped row adapter with header rows inserted before chosen rows, and translates
 * positions in this list into positions in the wrapped one. setSections computes each header's
 * position in this list from the sorted first rows. Every position-based callback then checks
 * whether a position is a header and, if it is not, subtracts the headers before it. View types
 * are shifted by one so that the header type stays apart from the wrapped types. Every change of
 * the wrapped adapter is passed on as a whole-data change.
 */
package com.garlenex.fourSecure.eventTab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a row adapter and inserts a header row (sectionResourceId, its title in textResourceId)
 * before the first row of each section. Section positions are positions in the wrapped adapter.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers use view type 0. Wrapped adapter types are reported plus one, so they never equal
     * it.
     */
    private static final int SECTION_TYPE = 0;

    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final LayoutInflater mLayoutInflater;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Keyed by the position in this adapter.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    @SuppressWarnings("rawtypes")
    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // A change of any kind in the wrapped adapter is reported here as a whole-list change,
        // because its positions differ from this adapter's by the headers before them.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public static class Section {
        /**
         * firstPosition is the wrapped adapter's position of the section's first row.
         * sectionedPosition is where its header sits in this adapter, and setSections fills it in.
         */
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * Replaces the sections; they are sorted by their first position.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorting in place reorders the caller's array. The offsets below rely on first positions
        // in ascending order.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return Integer.compare(o.firstPosition, o1.firstPosition);
            }
        });

        // Each earlier header pushes later ones down by one: first positions 0 and 3 give headers
        // at 0 and 4, and equal first positions give adjacent headers.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Sections whose first row is past the end of the wrapped list (after it was emptied) are not
     * shown.
     */
    private int visibleSectionCount() {
        int baseCount = mBaseAdapter.getItemCount();
        int count = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition < baseCount) {
                count++;
            }
        }
        return count;
    }

    public boolean isSectionHeaderPosition(int position) {
        // Only positions recorded by setSections count as headers.
        return mSections.get(position) != null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            // A header has no wrapped row, so it maps to NO_POSITION.
            return RecyclerView.NO_POSITION;
        }

        // Counts the headers at or before the position and subtracts them. With headers at 0 and
        // 4, position 5 passes both and maps to wrapped position 3.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            final View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        } else {
            // Undoes the plus-one shift of the view type before asking the wrapped adapter.
            return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) viewHolder).title.setText(mSections.get(position).title);
        } else {
            // Rows are bound by the wrapped adapter using their wrapped position.
            mBaseAdapter.onBindViewHolder(viewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Headers are counted only for sections whose first row still exists in the wrapped list.
        return mBaseAdapter.getItemCount() + visibleSectionCount();
    }
}
