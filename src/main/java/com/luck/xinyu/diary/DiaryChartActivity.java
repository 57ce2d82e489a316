/*
 * Draws a month's mood scores as a scrollable line chart and lets the user share a picture of it.
 * onCreate calls init, which reads the month title, date labels and scores from the launching
 * intent. It builds one smoothed line with one X-axis label per date and a fixed five-word Y axis,
 * then fixes the viewport. The share button goes through shareChartCheck, which on API 23+ may
 * first ask for storage permission. shareChart then draws the chart layout into a bitmap, writes
 * it as a JPEG on external storage and opens the OnekeyShare dialog with that file's path, so
 * saving must finish before showShare reads tmpFilePath.
 */
package com.luck.xinyu.diary;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.MyTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.xutils.common.util.LogUtil;

public class DiaryChartActivity extends Activity {
    LineChartView lineChartView;
    /**
     * Folder under the external storage root that holds the shared chart image.
     */
    String saveImgPathName = "aiXinYu";
    Bitmap chartImgBitmap;
    /**
     * Full path of the saved JPEG, written by saveBitmapToAlbumTmp and read by showShare; null
     * until the first share.
     */
    String tmpFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so it applies to the inflated layout.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
        setContentView(R.layout.activity_diary_chart);

        init();
    }


    public void init(){
        //返回
        ImageButton diary_back_imgBtn = (ImageButton)findViewById(R.id.diary_back);
        diary_back_imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        //分享
        ImageButton diary_share_imgBtn = (ImageButton)findViewById(R.id.diary_share);
        diary_share_imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChartCheck();
            }
        });

        int color = getResources().getColor(R.color.purple);
        int axisColor = getResources().getColor(R.color.gray);
        int overflowColor = getResources().getColor(R.color.gray);

        // The intent must carry curMonthTitle, dateArrayList and moodArrayList; with no extras at
        // all b is null and the next call throws.
        Bundle b = getIntent().getExtras();
        String curMonthTitle = b.getString("curMonthTitle");
        TextView monthTitle = (TextView)findViewById(R.id.monthTitle);
        monthTitle.setText(curMonthTitle);

        ArrayList<String> dateArrayList = b.getStringArrayList("dateArrayList");
        ArrayList<Integer> moodArrayList = b.getIntegerArrayList("moodArrayList");
        LogUtil.d("moodMap dateArrayList "+dateArrayList);
        LogUtil.d("moodMap moodArrayList "+moodArrayList);

        String[] date = dateArrayList.toArray(new String[dateArrayList.size()]);
        Integer[] score = moodArrayList.toArray(new Integer[moodArrayList.size()]);

        // The point count comes from the dates, so the mood list needs at least as many entries,
        // each non-null, or score[i] fails.
        int numberOfPoints = date.length;

        ValueShape shape = ValueShape.CIRCLE;
        boolean isFilled = false;
        boolean hasLabels = false;
        boolean hasLabelForSelected = true;
        boolean hasLines = true;
        boolean hasPoints = true;
        boolean hasGradientToTransparent = true;

        List<Line> lines = new ArrayList<Line>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();
        for (int i = 0; i < numberOfPoints; ++i) {
            // Each point's x is its index i, the same x the second loop gives date[i], which ties
            // every date label to its score.
            PointValue pointValue = new PointValue(i, score[i]);
            // Only scores 1 to 5 get a word label; any other score is plotted without one. With
            // setHasLabelsOnlyForSelected, a label appears only when its point is tapped.
            if (score[i] == 1){
                pointValue.setLabel("超烂");
            }
            if (score[i] == 2){
                pointValue.setLabel("不爽");
            }
            if (score[i] == 3){
                pointValue.setLabel("一般");
            }
            if (score[i] == 4){
                pointValue.setLabel("高兴");
            }
            if (score[i] == 5){
                pointValue.setLabel("狂喜");
            }

            values.add(pointValue);
        }
        Line line = new Line(values);
        line.setColor(color);
        line.setShape(shape);
        line.setPointRadius(3);//点的半径
        line.setStrokeWidth(2);//线的宽度
        line.setCubic(true);//平滑曲线
        line.setFilled(isFilled);
        line.setHasLabels(hasLabels);
        line.setHasLabelsOnlyForSelected(hasLabelForSelected);
        line.setHasLines(hasLines);
        line.setHasPoints(hasPoints);
        line.setHasGradientToTransparent(hasGradientToTransparent);
        lines.add(line);




        for (int i = 0; i < numberOfPoints; ++i) {
            //X轴
            AxisValue axisValue = new AxisValue(i).setLabel(date[i]);
            axisValues.add(axisValue);
        }


        LineChartData data = new LineChartData(lines);
        Axis axisX = new Axis(axisValues);//水平的轴（X）， 设置x轴值
        axisX.setMaxLabelChars(1);//一个Label所展示字符的最大个数
        //自定义属性样式
        axisX.setTextColor(axisColor)
                .setTextSize(10)//文字的大小
                .setLineColor(axisColor)//线条的颜色
                .setHasTiltedLabels(false);
        data.setAxisXBottom(axisX);//把X轴轴名加到数据当中

        Axis axisY = new Axis().setHasLines(true);//垂直的轴
        axisY.setMaxLabelChars(3);//一个Label所展示字符的最大个数
        List<AxisValue> listY = new ArrayList<AxisValue>();//Y轴的坐标点集合
        // The Y axis always shows exactly the ticks 1 to 5 with the same words as the point
        // labels, whatever scores are present, because auto generation is turned off below.
        for (int i = 1; i <=5; i++) {
            String name = null;
            AxisValue y = new AxisValue(i);
            if (i==1){
                name = "超烂";
            }
            if (i==2){
                name = "不爽";
            }
            if (i==3){
                name = "一般";
            }
            if (i==4){
                name = "高兴";
            }
            if (i==5){
                name = "狂喜";
            }
            y.setLabel(name);
            listY.add(y);
        }
        axisY.setAutoGenerated(false);
        axisY.setValues(listY);
        //设置Y轴的属性
        axisY.setTextColor(overflowColor);
        axisY.setTextSize(10);

        data.setAxisYLeft(axisY);//把Y轴Y轴值加到坐标轴当中去
        data.setBaseValue(Float.NEGATIVE_INFINITY);//设置数据的反向填充基线
        //添加图表到界面中


        lineChartView = (LineChartView)findViewById(R.id.lineView);
        lineChartView.setZoomEnabled(false);//禁止缩放
        lineChartView.setScrollEnabled(true);//可滑动
        lineChartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        lineChartView.setValueSelectionEnabled(true);//数据点被选上是否显示数值
        lineChartView.setLineChartData(data);//将数据显示在界面中
        /**
         * Viewport：视区,用来设置图表的可显示范围。
         * 先设置最大视区（整个可滚动范围），再设置当前视区，这样图表才能前后滚动。
         */
        lineChartView.setViewportCalculationEnabled(false);
        Viewport v = new Viewport(lineChartView.getMaximumViewport());// 设置视区

        // Y runs from 0 to 6 to leave a margin below score 1 and above score 5.
        v.bottom = 0;
        v.top = 6;
        v.left =0;
        // The scrollable range ends half a step past the last point, e.g. 31 dates give x from 0
        // to 30.5.
        v.right = (numberOfPoints - 1)+0.5f;

        lineChartView.setMaximumViewport(v);

        v.left = 0;
        // The visible window is capped at x 9.5, about ten points. With 31 dates the user scrolls
        // horizontally for the rest, while 5 dates give 4.5, so the whole line fits and nothing
        // scrolls.
        v.right = Math.min(9.5f, v.right);
        lineChartView.setCurrentViewport(v);


        //统计
        MyTool.xinyuTongji("open_diary_chart");
    }


    /**
     * On API 23+ without write permission, this only requests it with code 70 and sharing resumes
     * in onRequestPermissionsResult; otherwise it shares at once.
     */
    public void shareChartCheck(){
        //判断sdk版本是否大于23
        if (Build.VERSION.SDK_INT >= 23) {
            //判断是否同意了某个权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //没有存储权限时，申请相关读写权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},70);
            }else {//有权限了，去干你想干的事。
                shareChart();
            }
        }else {
            //版本低于6.0，去干你想干的事。
            shareChart();

        }
    }

    //处理权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //收权限回调
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 70 from shareChartCheck is handled. An empty grantResults, as when the
        // request is interrupted, counts as a denial and shows the toast.
        switch (requestCode){
            case 70:
                //grantResults[0]代表request第一个权限的结果。
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//已经获得权限
                    shareChart();
                } else {//用户拒绝了权限申请,提示用户

                    Toast.makeText(this,"需要同意存储权限才能分享[心情曲线图片]哦~",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    public void shareChart(){
        // The layout must already be measured, since screenShot sizes the bitmap from its current
        // width and height, and Bitmap.createBitmap throws when either is zero.
        chartImgBitmap = screenShot(((LinearLayout)findViewById(R.id.chartLayout)));
        saveBitmapToAlbumTmp(chartImgBitmap);
        showShare(true, null,false);
    }

    //把view的bitmap：
    public Bitmap screenShot(View view){
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 800 layout takes about 3.4 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing into the canvas copies what the view currently shows, including the chart's
        // present scroll position.
        view.draw(canvas);
        return bitmap;
    }

    private void saveBitmapToAlbumTmp(Bitmap bmp) {
        File file = new File(Environment.getExternalStorageDirectory(), this.saveImgPathName);
        if (!file.exists()) {
            file.mkdir();
        }
        // This string names the same file as chartFile below, and showShare uses it as the image
        // path.
        this.tmpFilePath = file.getPath() + "/" + "chart.jpg";
        LogUtil.d("tmpFilePath "+tmpFilePath);
        // The fixed name means each share overwrites the previous chart image.
        File chartFile = new File(file, "chart" + ".jpg");
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(chartFile);
            // JPEG at quality 100; write errors are only printed, and shareChart still goes on to
            // showShare with the same path.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * A null platform leaves the choice of target to the user in the share dialog; silent is
     * passed straight to OnekeyShare.
     */
    private void showShare(boolean silent, String platform, boolean captureView) {
        OnekeyShare oks = new OnekeyShare();
        oks.setImagePath(this.tmpFilePath);
        oks.setSilent(silent);
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        if (platform != null) {
            oks.setPlatform(platform);
        }

        // 去掉微信收藏
        oks.addHiddenPlatform(WechatFavorite.NAME);
        //去掉短信
        oks.addHiddenPlatform(ShortMessage.NAME);

        oks.show(this);
    }

}
