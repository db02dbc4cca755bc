package com.alrerel.android.ui;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Base fragment: inflateLayout inflates a layout and binds this fragment's views to it.
 */
public abstract class AbstractBaseFragment extends Fragment {

    public View inflateLayout(int resource, ViewGroup container, boolean attachToRoot) {
        final View view = LayoutInflater.from(getActivity()).inflate(resource, container, attachToRoot);
        ButterKnife.bind(this, view);
        return view;
    }
}
