/*
 * Startup check screen that stacks four lxImgText rows inside a check panel and places a tappable
 * tip bar at the bottom. Each row is described by an lxData entry in lxItList. Init binds each
 * entry to its view by id, shows its default icon and label, and hides the tip row. Callers then
 * report progress through set(Uid, type, state), which picks the icon, colour and status text from
 * the type, and onDefaultCfg restores the initial look. Layout is computed from the explicit size
 * passed to setLayoutParams, and a tap on the tip bar is forwarded to the registered
 * StartViewCallback.
 */
package com.brasalia.stg.aipn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasalia.stg.aipn.lgUtil.lgUtil;
import com.cydarex.smartstable.R;

import java.util.ArrayList;
import java.util.List;

public class lxStartView extends FrameLayout implements View.OnClickListener
{
	
	private Context Cntx = null;
	private FrameLayout CheckView = null;
	private TextView    TipText = null;
	
	public static final int eGetServerInfo = 0;
	public static final int eDeviceToken = 1;
	public static final int eAipnSub = 2;
	public static final int eCheckTip = 3;
	/**
	 * List order sets the top-to-bottom order of the rows in onSetFrame. The Uid values match the
	 * constants above so that set can find an entry.
	 */
	private final List<lxData> lxItList = new ArrayList<lxData>(){
		{
			this.add(new lxData(eGetServerInfo, R.id.lxStartCheckNdtQS, R.mipmap.icon_past, 0xFF333333, R.string.checkNdtQSText));
			this.add(new lxData(eDeviceToken, R.id.lxStartCheckApnsToken, R.mipmap.icon_past, 0xFF333333, R.string.checkApnsTokenText));
			this.add(new lxData(eAipnSub, R.id.lxStartCheckAipnSub, R.mipmap.icon_past, 0xFF333333, R.string.checkAipnSubText));
			this.add(new lxData(eCheckTip, R.id.lxStartCheckTip, R.mipmap.icon_past, 0xFF333333, R.string.checkTipText));
		}
	};
	
	public interface StartViewCallback{
		void onWillCheckNetwork();
	}
	public StartViewCallback m_callback = null;
	private float MvX = 0.00f;
	private float MvY = 0.00f;
	private float TbH = 0.00f;
	private float BtH = 0.00f;
	/**
	 * Imgids and Ttext are indexed by the type passed to set, from 0 to 3. The colour is picked
	 * through a separate mapping in set.
	 */
	private int Imgids[] = {R.mipmap.icon_past, R.mipmap.iconl_load, R.mipmap.iconl_complete, R.mipmap.iconl_fail};
	private int Tclors[] = {0xFF333333, 0xFF26A0FE, 0xFFFF0000, 0xFFFC553A};
	private int Ttext[]  = {R.string.checkIng, R.string.checkIng, R.string.checkOk, R.string.checkFailed};

	public lxStartView(Context context){
		super(context);
		this.Init(context);
	}
	public lxStartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.Init(context);
	}
	
	public lxStartView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.Init(context);
	}
	
	private void Init(Context context){
		if( null == context ){
			return;
		}
		this.Cntx = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lx_start_view, this, true);
        this.CheckView = view.findViewById(R.id.lxStartCheckView);
        
        for(lxData t : this.lxItList){
        	t.lxIt = view.findViewById(t.VRid);
        	t.lxIt.set(t.IRid, t.TColor, t.TRid);
        	// The tip row stays hidden until set targets eCheckTip, which makes it visible.
        	t.lxIt.setVisibility( (t.Uid == eCheckTip)?View.GONE:View.VISIBLE);
        }
        this.onDefaultCfg();
        this.TipText = view.findViewById(R.id.lxEmptyViewText);
        this.TipText.setText(R.string.checkNetworkState);
        this.TipText.setOnClickListener(this);
	}
	@Override
	public void onClick(View view){
		// Only a tap on the tip bar fires the callback, and nothing happens when no callback is
		// registered.
		if( view == this.TipText )
		{
			if( null != this.m_callback ){
				this.m_callback.onWillCheckNetwork();
			}
		}
	}
	/**
	 * Restores each bound row's default icon, colour and label and hides the tip row again.
	 * Entries without a view are skipped.
	 */
	public void onDefaultCfg(){

		for(lxData t : this.lxItList){
			if( null == t.lxIt ){
				continue;
			}
        	t.lxIt.set(t.IRid, t.TColor, t.TRid);
        	t.lxIt.setVisibility( (t.Uid == eCheckTip)?View.GONE:View.VISIBLE);
        }
	}
	public void resetCheckButton(){
		this.TipText.setText(R.string.checkNetworkAgain);
	}
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if( (params.width < 0) || (params.height < 0)){
			return;
		}
		this.MvX = params.width;
		this.MvY = params.height;
		// The bar height is fetched here before onSetFrame runs, while the layout itself uses only
		// the passed width and height.
		this.TbH = lgUtil.getBarHeight(this.Cntx);
		this.onSetFrame(this.MvX, this.MvY);
	}	
	private void onSetFrame(float x, float y){
    	// Example with y=1000: panel 850, tip bar 120, padding 40, usable length 770 and row
    	// height 128. The four rows then occupy 40 to 552, leaving room below them.
    	float  lh = 0.85f*y;
    	float  th = 0.12f*y;
    	float  pd = th/3;
    	float  vlen = lh - 2*pd;
    	int    ih   = (int)(vlen/6);

	    lgUtil.setViewFLayout(0, 0, x, lh, this.CheckView);
	    float yOf = pd;
	    for(lxData t : this.lxItList){
	    	// Every row gets an image at half the row height, in a slot as wide as the row height,
	    	// and text at 40 percent of the row height.
	    	t.lxIt.setIScl(0.50f, 0.50f, 1.0f, 0.40f);
	    	lgUtil.setViewFLayout(pd, yOf, x-2*pd, ih, t.lxIt);
	    	yOf += ih;
	    }
	    lgUtil.setViewFLayout(0, y-th, x, th, this.TipText);
	    this.TipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, th/2.5f);
	    lgUtil.setRadius(-1, 0, 0, ih/3, this.CheckView);
	    lgUtil.setRadius(-1, 0, 0, ih/2, this.TipText);
	} 
	
	public void set(int Uid, int type, int state){

		for(lxData t : this.lxItList){

			if( t.Uid != Uid ){
				continue;
			}
			// An out-of-range type ends the search without changing the row. An unknown Uid also
			// changes nothing.
			if( (type < 0) || (type >= this.Imgids.length) ){
				break;
			}
			t.Type = type;
			t.State = state;
			t.lxIt.setVisibility(View.VISIBLE);
			// Type 0 uses colour 0 and type 3 uses colour 3. Types 1 and 2 both use colour 1.
			int colorindx = (t.Type == 0)?(0):((t.Type == 3)?3:1);
			// The tip row shows only its label. The other rows append the status text for the
			// type, separated by a space.
			if( eCheckTip == t.Uid ){
				t.lxIt.set(this.Imgids[t.Type], this.Tclors[colorindx], this.Cntx.getString(t.TRid));
			}else{
				t.lxIt.set(this.Imgids[t.Type], this.Tclors[colorindx], this.Cntx.getString(t.TRid)+" "+this.Cntx.getString(this.Ttext[t.Type]));
			}
			break;
		}
	}
	
	public void setCallback(StartViewCallback callback){
		this.m_callback = callback;
	}
	/**
	 * Links a row's view id, default icon, colour and label to its Uid. Type and State hold the
	 * last values given to set.
	 */
	public static class lxData
	{
		public lxImgText lxIt = null;
		public int Uid;
		public int VRid;
		public int IRid;
		public int TColor;
		public int TRid;
		public int Type = 0;
		public int State = 0;
		
		public lxData(int uid, int vrid, int irid, int tcolor, int trid)
		{
			this.Uid = uid;
			this.VRid = vrid;
			this.IRid = irid;
			this.TColor = tcolor;
			this.TRid = trid;
		}
	}
}
