// Replacement for progressfragment's framework-Fragment variant (only the support-Fragment AAR is served): a list
// fragment that shows a progress indicator until setListShown(true). The default content is built in code;
// a subclass's own layout gives the ListView as android.R.id.list, the empty view as android.R.id.empty, and
// the containers as @id/progress_container and @id/list_container (looked up by name in the app's resources).
package com.devspark.progressfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ensureList() binds the list, the empty view and the containers once the view exists, and
 * onDestroyView() unbinds them. An adapter set before that is held and attached when ensureList()
 * runs. setListShown skips a call that asks for the state already shown. It swaps the progress
 * view and the list container, or the list itself when there is no container, and passes over any
 * view that is missing.
 */
public class ProgressListFragment extends Fragment {
    private ListAdapter mAdapter;
    private ListView mList;
    private View mEmptyView;
    private View mProgressContainer;
    private View mListContainer;
    private boolean mListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        LinearLayout progress = new LinearLayout(getActivity());
        progress.setGravity(Gravity.CENTER);
        progress.addView(new ProgressBar(getActivity()));
        FrameLayout listContainer = new FrameLayout(getActivity());
        listContainer.setVisibility(View.GONE);
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        TextView empty = new TextView(getActivity());
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        listContainer.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        listContainer.addView(list, new FrameLayout.LayoutParams(-1, -1));
        root.addView(progress, new FrameLayout.LayoutParams(-1, -1));
        root.addView(listContainer, new FrameLayout.LayoutParams(-1, -1));
        mProgressContainer = progress;
        mListContainer = listContainer;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mEmptyView = null;
        mProgressContainer = null;
        mListContainer = null;
        mListShown = false;
        super.onDestroyView();
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        mList = (ListView) root.findViewById(android.R.id.list);
        if (mList == null) {
            throw new IllegalStateException("The content has no ListView with id android.R.id.list");
        }
        if (mProgressContainer == null) {
            mProgressContainer = root.findViewById(idOf("progress_container"));
            mListContainer = root.findViewById(idOf("list_container"));
        }
        mEmptyView = root.findViewById(android.R.id.empty);
        if (mEmptyView != null) {
            mList.setEmptyView(mEmptyView);
        }
        mList.setOnItemClickListener((parent, v, position, id) -> onListItemClick((ListView) parent, v, position, id));
        mListShown = mProgressContainer == null || mProgressContainer.getVisibility() != View.VISIBLE;
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    private int idOf(String name) {
        return getResources().getIdentifier(name, "id", getActivity().getPackageName());
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        if (mEmptyView instanceof TextView) {
            ((TextView) mEmptyView).setText(text);
        }
    }

    public void setEmptyText(int resId) {
        setEmptyText(getString(resId));
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        show(mProgressContainer, !shown, animate);
        show(mListContainer != null ? mListContainer : mList, shown, animate);
    }

    private void show(View view, boolean visible, boolean animate) {
        if (view == null) {
            return;
        }
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        } else {
            view.clearAnimation();
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
