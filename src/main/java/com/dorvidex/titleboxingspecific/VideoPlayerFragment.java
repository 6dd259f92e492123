/*
 * Shows the video player layout and calls setupPage with empty titles and all flags false, both
 * when the view is created and on each resume; the fragment keeps no state beyond the arguments
 * set in newInstance.
 */
package com.dorvidex.titleboxingspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.R;

public class VideoPlayerFragment extends CustomFragment {
	
	private static final long serialVersionUID = 1102622830436367200L;

	
	public static VideoPlayerFragment newInstance(Section section, boolean ignorePageUpdates) {
		VideoPlayerFragment myFragment = new VideoPlayerFragment();
	    Bundle args = new Bundle();
	    args.putSerializable("section", section);
	    args.putBoolean("ignorePageUpdates", ignorePageUpdates);
	    myFragment.setArguments(args);
	    return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisView = inflater.inflate(R.layout.videoplayer_fragment, container, false);
		loadPage(thisView);
	    return thisView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// getView is null until onCreateView has returned, and loadPage skips its work in that
		// case.
		View thisView = this.getView();
		loadPage(thisView);
	}
	
	
	public void loadPage(View thisView) {
		if (thisView!=null) {
			
			setupPage("", "", false, false, false, "", "");
		}
	}
	
}
