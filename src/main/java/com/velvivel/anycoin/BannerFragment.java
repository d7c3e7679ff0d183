/*
 * Inflates the banner layout as the fragment's view without attaching it to the container, since
 * the fragment host does the attaching.
 */
package com.velvivel.anycoin;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BannerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.banner_fragment, container, false);
    }
    
}
