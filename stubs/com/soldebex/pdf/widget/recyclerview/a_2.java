// Stands in for the maker's tools library: the helper that reports clicks and long clicks on the
// rows of a RecyclerView.
package com.soldebex.pdf.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class a_2 {

    public interface a_3 {
        void a(RecyclerView parent, View view, int position, long id);
    }

    public interface b_2 {
        /**
         * True when the long click is consumed.
         */
        boolean a(RecyclerView parent, View view, int position, long id);
    }

    private RecyclerView mRecyclerView;
    private a_3 mClickListener;
    private b_2 mLongClickListener;

    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            if (mClickListener != null && position != RecyclerView.NO_POSITION) {
                mClickListener.a(mRecyclerView, v, position, holder.getItemId());
            }
        }
    };

    private final View.OnLongClickListener mOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            return mLongClickListener != null && position != RecyclerView.NO_POSITION
                    && mLongClickListener.a(mRecyclerView, v, position, holder.getItemId());
        }
    };

    /**
     * Starts reporting the rows of the RecyclerView.
     */
    public void a(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnClick);
                view.setOnLongClickListener(mOnLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }

    public void a(a_3 listener) {
        mClickListener = listener;
    }

    public void a(b_2 listener) {
        mLongClickListener = listener;
    }
}
