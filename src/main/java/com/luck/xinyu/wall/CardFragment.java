/*
 * Shows one wallpaper card in a pager page. onCreateView inflates the card, then the adapter calls
 * getNewCardView to record the row's position, image URL and id, load the image and wire taps. A
 * tap opens WallDetailActivity with that URL and id. onDestroyView removes the recorded position
 * from the hosting WallActivity's list of loaded positions.
 */
package com.luck.xinyu.wall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.luck.xinyu.R;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Iterator;

import org.xutils.common.util.LogUtil;

public class CardFragment extends Fragment {

    private ImageView mCardImgView;
    private CardView mCardView;
    ImageLoader imageLoader = ImageLoader.getInstance();
    public Context _context = null;
    DisplayImageOptions displayImgOptions;
    /**
     * Set by getNewCardView. onDestroyView uses cardPosition and goWallDetail sends the URL and
     * id, so both see the values from the last bind.
     */
    int cardPosition;
    String cardImgUrl, cardRowId;

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The cast requires the fragment's context to be a WallActivity.
        WallActivity wallActivity = (WallActivity) this._context;

        LogUtil.d("CardFragment onDestroyView " + this.cardPosition);

        LogUtil.d("CardFragment onDestroyView " + wallActivity.alreadyLoadImgPsitionArr);
        // Forget this position so its image is loaded again next time
        Iterator<Integer> iterator = wallActivity.alreadyLoadImgPsitionArr.iterator();
        while(iterator.hasNext()){
            Integer e = iterator.next();
            // e is unboxed, so the comparison is by value. Walking with the iterator removes every
            // matching entry without a ConcurrentModificationException, and it avoids
            // List.remove(int), which would remove by index. With [0, 1, 2] and cardPosition 1,
            // the list becomes [0, 2].
            if(e == this.cardPosition){
                iterator.remove();
            }
        }

        LogUtil.d("CardFragment onDestroyView " + wallActivity.alreadyLoadImgPsitionArr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall_adapter, container, false);
        // A page the fragment manager restores (e.g. after rotation) never gets _context from updateData
        _context = getActivity();

        mCardView = (CardView) view.findViewById(R.id.cardView);
        // Reserves room for the card to be raised to eight times its layout elevation; for
        // example, 2dp becomes a 16dp maximum.
        mCardView.setMaxCardElevation(mCardView.getCardElevation() * CardAdapter.MAX_ELEVATION_FACTOR);

        mCardImgView = (ImageView) view.findViewById(R.id.cardImgView);

        displayImgOptions = Options.getListOptions();

        return view;
    }

    public CardView getCardView() {

        return mCardView;
    }

    /**
     * Needs onCreateView to have run, since mCardImgView is only found there.
     */
    public CardView getNewCardView(String imgUrl, String rowId, int position) {
        this.cardPosition = position;
        this.cardImgUrl = imgUrl;
        this.cardRowId = rowId;
        LogUtil.d("getNewCardView position " + this.cardPosition + " " + imgUrl);
        imageLoader.displayImage(imgUrl, mCardImgView, displayImgOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

                // Only a loaded bitmap is center-cropped to fill the card; placeholders keep the
                // layout's scale type.
                mCardImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {


            }
        });


        this.mCardImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goWallDetail();
            }
        });

        return mCardView;
    }

    public void goWallDetail(){

        // The extras img_url and row_id are null if getNewCardView never ran on this fragment.
        Intent intent = new Intent(_context, WallDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("img_url", this.cardImgUrl);
        bundle.putString("row_id", this.cardRowId);
        intent.putExtras(bundle);
        startActivity(intent);

    }
}
