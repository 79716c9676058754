/*
 * Base support fragment holding a caller-set string tag; it retains its instance so the tag field
 * survives activity recreation on configuration changes.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class TaggedFragment extends Fragment {

    /**
     * Null until setFragmentTag is called.
     */
    private String tag;

    public void setFragmentTag(String tag) {
        this.tag = tag;
    }

    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
