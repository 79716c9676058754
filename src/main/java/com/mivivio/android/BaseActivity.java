/*
 * Hosts one content fragment, supplied by a subclass through onCreatePane and added to
 * fragment_content on first creation with the launching intent's data URI and extras as its
 * arguments. setContentView wires the toolbar's navigation icon to open the home activity, found
 * by simple name in the application package, and then closes the current one. After creation, a
 * double tap on the bar view opens a help slider built from whatever layout the visible fragment
 * registered through setFragmentHelpResource; back closes the slider before any normal back
 * handling. A back-stack listener calls onResume on the visible fragment whenever the stack
 * shrinks, and two helpers show and remove a progress dialog fragment under a fixed tag.
 */
package com.mivivio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

public abstract class BaseActivity extends ActionBarActivity {
    /**
     * Simple class name only; getProjectClass joins it to the application package name.
     */
    protected static final String HOME_ACTIVITY = "HomeActivity";
    /**
     * Called only when there is no saved state; returning null leaves the content container empty.
     */
    protected abstract TaggedFragment onCreatePane();
    private HelpSlider helpSlider;
    private Toolbar toolbar;

    /**
     * -1 means no help layout has been registered; the value is passed to createHelpSlider as it
     * stands.
     */
    protected int fragmentHelpResource = -1;
    // a subclass may set its own layout after this one's: the toolbar kept is the one shown
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_home);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Class<?> c = getProjectClass(BaseActivity.this, HOME_ACTIVITY);
                    // Does nothing if the current activity is the home class or a subclass of it,
                    // so pressing home on the home screen does not restart it.
                    if(c != null && !c.isAssignableFrom(BaseActivity.this.getClass())){
                        Intent intent = new Intent(BaseActivity.this, c);
                        // With CLEAR_TOP, a home activity already in the task is brought forward
                        // and the activities above it are closed, instead of stacking a second
                        // copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any fragment is added, so the first change is compared against
        // lastBackStackCount while it still holds its initial 0.
        getSupportFragmentManager().addOnBackStackChangedListener(getStackListener());

        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            final TaggedFragment fragment = onCreatePane();

            if (fragment != null) {
                fragment.setArguments(intentToFragmentArguments(getIntent()));

                // A non-empty tag is registered with the fragment so it can later be looked up by
                // tag; otherwise it is added untagged.
                if(!Utilities.isNullOrEmpty(fragment.getFragmentTag())){
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, fragment.getFragmentTag()).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment).commit();
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Created in onPostCreate, after onCreate and any subclass layout calls, so the slider is
        // built once the final content view exists.
        helpSlider = new HelpSlider(this);

        LinearLayout ll_mivivioBar = (LinearLayout) findViewById(R.id.mivivio_bar);
        if(ll_mivivioBar != null){
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector receive the later events it needs
                // to recognise a double tap.
                public boolean onDown(MotionEvent e) {
                    return true;
                }
                public boolean onDoubleTap(MotionEvent e) {
                    // The slider is rebuilt on every double tap, so it uses whichever help layout
                    // the current fragment set most recently.
                    helpSlider.createHelpSlider(fragmentHelpResource);
                    helpSlider.show(true);
                    return true;
                }
            });
            ll_mivivioBar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // The bar consumes every touch, so none of its touches reach views underneath.
                    return true;
                }
            });
        }
    }

    public void setPageTitle(int stringId){
        String resourceString = getResources().getString(stringId);

        // An empty resource string leaves the current title unchanged.
        if (!TextUtils.isEmpty(resourceString)) {
            toolbar.setTitle(resourceString);
        }
    }

    public void setPageTitle(String title){
        toolbar.setTitle(title);
    }

    public void setFragmentHelpResource(int resource){
        this.fragmentHelpResource = resource;
    }

    @Override
    public void onBackPressed(){
        // helpSlider is null until onPostCreate runs, so back falls through to the default
        // handling before then.
        if(helpSlider != null && helpSlider.isShowing()){
            helpSlider.hide();
        } else {
            super.onBackPressed();
        }
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    protected HelpSlider getHelpSlider(){
        return helpSlider;
    }

    /**
     * Example: an intent with a data URI and an extra "id" gives a bundle holding "_uri" and "id";
     * because the extras are copied last, an extra named "_uri" would replace the URI entry.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null)
            return arguments;

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
        	//retrieve all incoming data in the extras
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    private FragmentManager.OnBackStackChangedListener getStackListener(){

        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                FragmentManager manager = getSupportFragmentManager();

                if ( manager != null )
                {
                    int backStackCount = manager.getBackStackEntryCount();

                    // Example: the count going from 2 to 1 means an entry was popped, so the
                    // fragment now in the container gets onResume called directly to refresh its
                    // state on being shown again.
                    if(backStackCount < lastBackStackCount){  // user has pressed back
                        Fragment fragment = manager.findFragmentById(R.id.fragment_content);
                        if ( fragment != null ){
                            fragment.onResume();
                        }
                    }

                    if ( backStackCount == 0 )
                    {
                        lastBackStackCount = 0;
                    }
                    else
                    {
                        lastBackStackCount = backStackCount;
                    }
                }

            }
        };

        return(result);
    }
    /**
     * Back-stack size seen at the previous change; starts at 0 and is updated after each change.
     */
    private int lastBackStackCount;

    @SuppressLint("Recycle")
    public void showProgressDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        final String tag = "progressDialog";
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = ProgressDialogFragment.newInstance();
        // Cancelable, so back or an outside touch can dismiss the dialog.
        newFragment.setCancelable(true);
        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ProgressDialog);
        // show() adds the dialog under the same tag that dismissProgressDialog later uses to find
        // it.
        newFragment.show(getSupportFragmentManager(), tag);
    }

    public void dismissProgressDialog() {
      	final String tag = "progressDialog";
        // If no dialog is registered under the tag, this does nothing and no transaction is
        // committed.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (prev != null) {
        	ft.remove(prev);
        	ft.commit();
        }
    }
    
    /**
     * Empty here; subclasses can override it to react to connectivity changes.
     */
    public void goOnline(){

    }

    public void goOffline(){

    }
    
    //returns a class within the current package
    public static Class<?> getProjectClass(Context context, String className){
    	// The full name is the application package name, then the period string resource, then
    	// className.
    	String fullClassName = context.getPackageName() + context.getString(R.string.period) + className;
    	Class<?> c = null;
    	
		try {
			c = Class.forName(fullClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	
    	
    	return c;
    }
}
