/*
 * Composite row view that inflates a layout holding an image, two text views and a bottom line,
 * then sizes all of them in proportion to its own height. The pixel size from setLayoutParams is
 * cached in MvX and MvY so that later calls to setBLendPd and setIScl can run onSetFrame again.
 * Before a concrete size arrives, those calls only store their values, because onSetFrame ignores
 * a zero size. The content setters change text, colours and image directly without redoing layout.
 */
package com.brasalia.stg.aipn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.stg.aipn.lgUtil.lgUtil;
import com.cydarex.smartstable.R;

public class lxImgText extends FrameLayout{

	private static final String TAG = "lxEmptyView";

	private Context Cntx = null;
	private View  MView = null;
	private ImageView Image = null;
	private TextView lText = null;
	private TextView rText = null;
	private View     BLine = null;
    private float  MvX = 0.00f;
    private float  MvY = 0.00f;
	/**
	 * Image width and height are fractions of the view height. OfsIwScl is the width of the slot
	 * reserved for the image, also relative to height, and Tscl sets text size relative to height.
	 */
	private float  IwScl = 1.00f;
	private float  IhScl = 1.00f;
	private float  OfsIwScl = 0.00f;
	private float  Tscl = 0.40f;
	private float  BLinelpd = 0.00f;
	private float  BLinerpd = 0.00f;
	
	public lxImgText(Context context)
	{
		super(context);
		this.Init(context);
	}
	public lxImgText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.Init(context);
	}
	public lxImgText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.Init(context);
	}
	
	private void Init(Context context)
	{
		this.Cntx = context;
		
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated children are attached to this FrameLayout, so the returned view is this
        // object and the lookups below search its children.
        this.MView = inflater.inflate(R.layout.lx_imgtext_view, this, true);
        this.Image = this.MView.findViewById(R.id.lxImgTextViewImg);
        this.lText =  this.MView.findViewById(R.id.lxImgTextViewLText);
        this.rText =  this.MView.findViewById(R.id.lxImgTextViewRText);
        this.BLine = this.MView.findViewById(R.id.lxImgTextViewBLine);
        
	}	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes are cached and
		// laid out.
		if( (params.width < 0) || (params.height < 0) ){
			return;
		}
		this.MvX = params.width;
		this.MvY = params.height;
		this.onSetFrame(this.MvX, this.MvY);
	}	
	public void setBLendPd(float lpd, float rpd)
	{
		this.BLinelpd = lpd;
		this.BLinerpd = rpd;
		this.onSetFrame(this.MvX, this.MvY);
	}
	public void setBLineHid(boolean hid)
	{
		this.BLine.setVisibility(hid ? View.GONE:View.VISIBLE);
	}
	public void setBLineColor(int cr)
	{
		this.BLine.setBackgroundColor(cr);
	}
	public void setIScl(float iw, float ih, float offsw, float tscl)
	{
		this.IwScl = iw;
		this.IhScl = ih;
		this.OfsIwScl = offsw;
		this.Tscl = tscl;
		this.onSetFrame(this.MvX, this.MvY);
	}
	/**
	 * Example with y=100, IwScl=IhScl=0.5 and OfsIwScl=1: imw=imh=50 and the slot width is 100, so
	 * the image sits centred in the slot with sw=sh=25.
	 */
	public void onSetFrame(float x, float y){
		
	    if( (x <= 0) || (y <= 0)){
	        return;
	    }
	    float imh = this.IhScl * y;
	    float imw = this.IwScl * y;
	    float intv_iw = Math.max( this.OfsIwScl*y, imw);
	    float sw = (intv_iw - imw)/2;
	    float sh = (y - imh)/2;
	    
	    lgUtil.setViewFLayout(sw, sh, imw, imh, this.Image);
	    lgUtil.setViewFLayout(0, 0, x,y, this.lText);
	    lgUtil.setViewFLayout(0, 0, x,y, this.rText);
	    // The bottom line is one pixel tall on the last row and is inset by the left and right
	    // paddings.
	    lgUtil.setViewFLayout(this.BLinelpd, y-1, (x-(this.BLinelpd+this.BLinerpd)), 1, this.BLine);
        this.lText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.Tscl*y);
        this.rText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.Tscl*y);
        
        // Left padding equals the image slot width, so the left text starts after the image. The
        // right text gets a third of the height on each side, for example 33 px when y=100.
        this.lText.setPadding((int)(this.OfsIwScl*y), 0, 10, 0);
        this.rText.setPadding((int)(y/3), 0, (int)(y/3), 0);
	}
	
	public void setltextColor(int color)
	{
	    this.lText.setTextColor(color);
	}
	public void setText(String str)
	{	
	    this.lText.setText(str);
	}
	/**
	 * Colours both texts but sets only the left text, so the right text keeps its content.
	 */
	public void setText(int color, int textid)
	{
        this.lText.setTextColor(color);
        this.rText.setTextColor(color);
		this.lText.setText(textid);
	}
	public void set(int iid, int color, int textid){
		this.Image.setBackgroundResource(iid);
		this.setText(color, textid);
	}
    public void set(int iid, int color, String str){
        this.Image.setBackgroundResource(iid);
        this.lText.setTextColor(color);
        this.rText.setTextColor(color);
        this.lText.setText(str);
    }
    /**
     * The set1 variants fill the image with a solid colour instead of a drawable.
     */
    public void set1(int icolor, int color, int textid){
        this.Image.setBackgroundColor(icolor);
        this.setText(color, textid);
    }
    public void set1(int icolor, int color, String str){
        this.Image.setBackgroundColor(icolor);
        this.lText.setTextColor(color);
        this.rText.setTextColor(color);
        this.lText.setText(str);
    }
	public void setrText(String str)
	{	    
	    this.rText.setText(str);
	}
}
