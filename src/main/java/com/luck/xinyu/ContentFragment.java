/*
 * Plain fragment that inflates fragment_content into its container without attaching it and adds
 * no behaviour of its own.
 */
package com.luck.xinyu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ContentFragment extends Fragment{  

	 @Override  
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	            Bundle savedInstanceState) {  

	        View layoutview = inflater.inflate(R.layout.fragment_content, container, false);
	       
	        return layoutview;  
	          
	    }  
   
}
