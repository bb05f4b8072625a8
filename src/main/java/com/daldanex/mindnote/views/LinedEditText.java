/*
 * Draws evenly spaced ruled lines behind an editable text field, then lets EditText draw the text
 * on top. Lines for written rows sit just below each row's baseline. Further lines are spaced one
 * line height apart until they fill the measured height.
 */
package com.daldanex.mindnote.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class LinedEditText  extends EditText {
    private boolean drawLine=true;
    private Paint linePaint=new Paint();
    private Rect rect=new Rect(); //可复用的Rect对象
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0x7f7f7f7f); //划线的颜色
        linePaint.setStrokeWidth(dp2pix(1f));//线的宽度,1dp转换为px
        if(Build.VERSION.SDK_INT>=28)
            setFallbackLineSpacing(false);  //不需要给行间距多留一些空间
    }
    //单位转化
    private float dp2pix(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(drawLine) {
            //控件高度可容纳的总行数
            int total = getMeasuredHeight() / getLineHeight();
            //已经写入的行数
            int lines = getLineCount();
            //累计的“划线的高度”
            int acc=0;

            //绘制已经写入的文字行的划线
            for (int i = 0; i < lines; i++) {
                // getLineBounds returns the row's baseline and fills rect with its bounds, and the
                // blank-row loop reuses the last rect's left and right edges.
                acc=getLineBounds(i, rect);//获取该行的基线位置和矩形区域
                //在该行基线下方绘制划线
                canvas.drawLine(rect.left, acc+dp2pix(3f),rect.right, acc+dp2pix(3f), linePaint);
            }
            //这里开始就是空白的行了，直接使用行高绘制就好了
            for (int i = lines; i < total; i++) {
                // For example, a height of 600 px with a line height of 60 gives 10 rows, so after
                // 3 written rows, 7 more lines follow at 60 px steps.
                acc+=getLineHeight();
                //在上一条线的基线上累加行高，得到该行应该绘制的y坐标
                canvas.drawLine(rect.left, acc+dp2pix(3f), rect.right, acc+dp2pix(3f), linePaint);
            }
        }

        // Calling super last draws the text over the lines.
        super.onDraw(canvas);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
