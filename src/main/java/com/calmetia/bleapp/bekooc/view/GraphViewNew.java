package com.calmetia.bleapp.bekooc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PathEffect;
import android.graphics.Shader;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Not a View: renderGraph draws into a new Bitmap each call. Time scale, offset and end flags
 * persist between calls, so one instance should serve one continuous graph.
 */
public class GraphViewNew{
	
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	String tag = this.getClass().getSimpleName();
	
	private Paint paint;
    private Context context;
    private List<TempRecord> readings = new ArrayList<TempRecord>();

    private boolean isCelsius;
    private boolean showLimits;
    private int limitMode;
    private int lowLimit;
    private int highLimit;

    private int offset = 0;
    private int startIndex = 0;

    private boolean reachedEnd = false;
    private boolean awaitingEnd = true;

    private String title = null;

	
	private float marginLeft;	//left margin
	private float graphWidth;	//width except the left margin
	private float graphBottom;	//y position of the x axis
	private float graphHeight;	//height of the y axis
	private float stepX;		//distance between time graduation lines
	private float stepY;		//distance between temperature graduation lines
	
	private int maxTemp = 100;	//max Y value
	private int[] axisTemps = new int[3];	//Y axis temperature scales
	private float timeScale = 1;
	private List<String> xLabels = new ArrayList<String>();
	
	private PathEffect dashEffect = new DashPathEffect(new float[]{8, 4}, 1);
    private PathEffect dotEffect = new DashPathEffect(new float[]{2, 2}, 1);
	
	public GraphViewNew(Context context) {
		this.context = context;
	}
		
	//position of temperature
	private float tempToY(int temp){	
		//temperature value * (height of graph) / (max temperature)
		return (stepY*3) / axisTemps[2] * temp;
	}
	
	//position of time
	private float timeToX(long timestamp){
		//(this time - earlist time) * width / (time range)
		long firstRecordTime = readings.get(0).getDate().getTime();
		// Seconds since the first reading, scaled so three x steps span 600*timeScale seconds;
		// e.g. timeScale 6 and stepX 200 map 3600 s to 600 px. The integer division by 1000 drops
		// milliseconds before scaling.
		return (timestamp-firstRecordTime) / 1000 * ((stepX*3) / (600 * timeScale));
	}

	//x axis and y axis
	private void drawAxes(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);
		FontMetrics fm = paint.getFontMetrics();
	    float labelHeight = fm.bottom-fm.top;
	    
	    canvas.drawLine(marginLeft, graphBottom, marginLeft+graphWidth, graphBottom, paint);	//draw x axis
	    //draw x graduation and labels
	    for (int i = 1; i < 4; i++) {
	    	canvas.drawLine(marginLeft+stepX*i, graphBottom, marginLeft+stepX*i, graphBottom-5, paint);
		}
	    if(xLabels.size()!=0){
	    	paint.setTextAlign(Paint.Align.CENTER);
		    for (int i = 0; i < 4; i++) {
		    	// Reads exactly four labels, matching the four updateXLabels appends after each
		    	// clear.
		    	canvas.drawText(xLabels.get(i), marginLeft+i*stepX, graphBottom+labelHeight, paint);
			}
	    }
	    
	    canvas.drawLine(marginLeft, graphBottom, marginLeft, graphBottom-graphHeight, paint);	//draw y axis
	    //draw y graduation and labels
	    for (int i = 1; i < 4; i++) {
	    	canvas.drawLine(marginLeft, graphBottom-i*stepY, marginLeft+5, graphBottom-i*stepY, paint);
		}
	    paint.setTextAlign(Paint.Align.RIGHT);
	    for (int i = 1; i < 4; i++) {
	    	// Tick i shows axisTemps[i-1], so the top tick at 3*stepY carries axisTemps[2].
	    	canvas.drawText(axisTemps[i-1]+"\u00b0", marginLeft, graphBottom-i*stepY, paint);
		}
	    
	}

	/**
	 * Picks timeStep, minutes between x labels, and timeScale, the record sampling stride, from
	 * the age of the first reading. From timeScale 3 onward timeStep equals timeScale*10/3,
	 * matching timeToX spacing; e.g. under 1 hour, 20 minutes per step and 60 over three.
	 */
	private void updateXLabels(Long firstRecordTime){
	    long nowTime = System.currentTimeMillis();
	    int timeStep = 3;
		do {
		    if(nowTime - firstRecordTime < 600000){//10 minutes
				timeStep = 3;
		    	timeScale = 1;
		    	break;
		    }else if(nowTime - firstRecordTime < 1800000){//30 minutes
		    	timeStep = 10;
		    	timeScale = 3;
		    	break;
		    }else if(nowTime - firstRecordTime < 3600000){//1 hour
		    	timeStep = 20;
		    	timeScale = 6;
		    	break;
		    }else if(nowTime - firstRecordTime < 7200000){//2 hours
		    	timeStep = 40;
		    	timeScale = 12;
		    	break;
		    }else if(nowTime - firstRecordTime < 3*3600000){//3 hours
		    	timeStep = 3*20;
		    	timeScale = 3*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 4*3600000){//4 hours
		    	timeStep = 4*20;
		    	timeScale = 4*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 5*3600000){//5 hours
		    	timeStep = 5*20;
		    	timeScale = 5*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 6*3600000){//6 hours
		    	timeStep = 6*20;
		    	timeScale = 6*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 7*3600000){//7 hours
		    	timeStep = 7*20;
		    	timeScale = 7*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 8*3600000){//8 hours
		    	timeStep = 8*20;
		    	timeScale = 8*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 9*3600000){//9 hours
		    	timeStep = 9*20;
		    	timeScale = 9*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 10*3600000){//10 hours
		    	timeStep = 10*20;
		    	timeScale = 10*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 11*3600000){//11 hours
		    	timeStep = 11*20;
		    	timeScale = 11*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 12*3600000){//12 hours
		    	timeStep = 12*20;
		    	timeScale = 12*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 13*3600000){//13 hours
		    	timeStep = 13*20;
		    	timeScale = 13*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 14*3600000){//14 hours
		    	timeStep = 14*20;
		    	timeScale = 14*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 15*3600000){//15 hours
		    	timeStep = 15*20;
		    	timeScale = 15*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 16*3600000){//16 hours
		    	timeStep = 16*20;
		    	timeScale = 16*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 17*3600000){//17 hours
		    	timeStep = 17*20;
		    	timeScale = 17*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 18*3600000){//18 hours
		    	timeStep = 18*20;
		    	timeScale = 18*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 19*3600000){//19 hours
		    	timeStep = 19*20;
		    	timeScale = 19*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 20*3600000){//20 hours
		    	timeStep = 20*20;
		    	timeScale = 20*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 21*3600000){//21 hours
		    	timeStep = 21*20;
		    	timeScale = 21*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 22*3600000){//22 hours
		    	timeStep = 22*20;
		    	timeScale = 22*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 23*3600000){//23 hours
		    	timeStep = 23*20;
		    	timeScale = 23*6;
		    	break;
		    }else if(nowTime - firstRecordTime < 24*3600000){//24 hours
		    	timeStep = 24*20;
		    	timeScale = 24*6;
		    	break;
		    }else{
				// past 24 hours the scale stays the 24-hour one
				float sampledScale = timeScale;
				timeStep = 24*20;
				timeScale = 24*6;
				// awaitingEnd makes this run once per instance, fixing offset to the sample count
				// at that moment.
				if(awaitingEnd){
					//past 24 hours: from now on keep a fixed number of readings
					reachedEnd = true;
					awaitingEnd = false;
					// readings were taken every sampledScale-th record: count them at the new stride
					offset = (int) Math.ceil(readings.size() * sampledScale / timeScale);
				}
		    	break;
		    }
			
		} while (false);

	    for (int i = 0; i < 4; i++) {
	    	// The product stays int and peaks at 86,400,000 for timeStep 480; adding the Long
	    	// first time makes the sum long.
	    	Date time = new Date(firstRecordTime + 60000*timeStep*i);//1 minute = 60000
	    	xLabels.add(timeFormat.format(time));
		}
		    	
	}
	
	/**
	 * Runs before updateXLabels in renderGraph, so sampling uses the timeScale chosen on the
	 * previous call; the first call samples every record.
	 */
	private void prepareData(List<TempRecord> records, boolean isCelsius, float width, float height){
		//data prepare
	    readings.clear();
	    if(reachedEnd){
            startIndex = (int) (records.size() / timeScale - offset);
        }else{
            startIndex = 0;
        }
		
	    // Takes every timeScale-th record from sample startIndex on, index truncated; e.g. 10
	    // records at timeScale 3 from 0 gives i 0..3 and indices 0, 3, 6, 9.
	    for(int i=startIndex; i<(records.size()/timeScale); i++){
    		readings.add(records.get((int) (i*timeScale)));
    	}
	    

	    //initialize parameters of drawing
		paint = new Paint();
	    
	    marginLeft = 70;		//left margin of y axis
	    graphWidth = width - marginLeft;		//width of x axis
	    graphBottom = height-50;		//x axis position
	    graphHeight = graphBottom;	//y axis height
        //X&Y axis scale
	    stepX = (float) (graphWidth / 3.5);	//x axis of three labels and one empty
	    stepY = graphHeight/4;	//y axis of three labels and one empty
	    
	    for(int i = 0; i < 3; i++){//initialize y labels
	    	if(showLimits){
	        	// With limits the top tick equals the high limit, so the limit line at stepY*3
	        	// matches tempToY; e.g. 100 gives 33, 66, 100 by integer division.
	        	axisTemps[i] = highLimit * (i + 1) / 3;
	    	}else{
	        	// Without limits the scale tops at maxTemp converted: 100 °C, or 212 °F giving 70,
	        	// 141, 212.
	        	axisTemps[i] = TemperatureUtils.toDisplayTemp(isCelsius, maxTemp) * (i + 1) / 3;
	    	}
	    }
	    
	}
	
	private void drawLimits(Canvas canvas){
		paint.setPathEffect(dashEffect);
        paint.setColor(context.getResources().getColor(R.color.graph_color_limit_high));
        paint.setTextAlign(Paint.Align.RIGHT);
        if(showLimits){
            canvas.drawLine(marginLeft, graphBottom - stepY*3, marginLeft + graphWidth, graphBottom - stepY*3, paint);
            canvas.drawText("high " + highLimit + "\u00B0", marginLeft+graphWidth, graphBottom - stepY*3 - 5, paint);

            // lowLimit is already in display units; 0 or below hides the low line.
            if(limitMode == 2 && lowLimit > 0){	//low limit
                paint.setColor(context.getResources().getColor(R.color.graph_color_limit_low));
                canvas.drawLine(marginLeft, graphBottom - tempToY(lowLimit), marginLeft + graphWidth, graphBottom - tempToY(lowLimit), paint);
                canvas.drawText("low "+ lowLimit + "\u00B0", marginLeft+graphWidth, graphBottom - tempToY(lowLimit) - 5, paint);
            }
        }
        
	}
	
	private void drawLines(Canvas canvas){
		//draw graph lines
		paint.setColor(Color.RED);
		LinearGradient gradient = null;
	    for (int i = 1; i < readings.size(); i++) {
	        //check if there is a gap between readings (over 10 seconds times the time scale)
            long nowTime = readings.get(i).getDate().getTime();
            long preTime = readings.get(i-1).getDate().getTime();
            // Gaps longer than 10 s per sampling stride are drawn dotted; e.g. at timeScale 6,
            // anything over 60 s.
            if((nowTime - preTime) > (10000 * timeScale)){
                paint.setPathEffect(dotEffect);
                Logger.debug(tag, "previous time: "+readings.get(i-1).getDate());
                Logger.debug(tag, "this time: "+readings.get(i).getDate());
            }else{
                paint.setPathEffect(null);
            }

            if (showLimits) {
                float top = graphBottom - (stepY * 3);
                float bot = graphBottom;
                if (limitMode == 2 && lowLimit > 0) {
                    float lowY = graphBottom - tempToY(lowLimit);
                    // Repeated stops make hard color bands in y from 0 to graphBottom: high color
                    // above the high line, blue down to the low line, low color below it. The
                    // shader overrides the red set above.
                    gradient =  new LinearGradient(0, 0, 0, bot, new int[]{
                            context.getResources().getColor(R.color.graph_color_limit_high),
                            context.getResources().getColor(R.color.graph_color_limit_high),
                            Color.BLUE, Color.BLUE, context.getResources().getColor(R.color.graph_color_limit_low),
                            context.getResources().getColor(R.color.graph_color_limit_low)}, new float[]{0.0f,
                            (top / bot), (top / bot), (lowY / bot), (lowY / bot), 1.0f}, Shader.TileMode.CLAMP);
                    paint.setShader(gradient);
                }
                else {
                    // Only the high band: high color above the line, black below.
                    gradient = new LinearGradient(0, 0, 0, bot, new int[]{
                            context.getResources().getColor(R.color.graph_color_limit_high),
                            context.getResources().getColor(R.color.graph_color_limit_high),
                            Color.BLACK, Color.BLACK}, new float[]{0.0f, (top / bot),
                            (top / bot), 1.0f}, Shader.TileMode.CLAMP);
                    paint.setShader(gradient);
                }
            }
            		
	        float curTemp = readings.get(i-1).getTemperature();
	        float nextTemp = readings.get(i).getTemperature();

	        // The (int) cast drops the fraction before conversion, e.g. 36.9 °C is plotted as 36.
	        curTemp = TemperatureUtils.toDisplayTemp(isCelsius, (int)curTemp);
	        nextTemp = TemperatureUtils.toDisplayTemp(isCelsius, (int)nextTemp);
	        
	        canvas.drawLine(marginLeft+timeToX(readings.get(i-1).getDate().getTime()), graphBottom-tempToY((int)curTemp), marginLeft+timeToX(readings.get(i).getDate().getTime()), graphBottom-tempToY((int)nextTemp), paint);
	    }
	    
	}
	
	/**
	 * @param limitMode 2 also draws the low limit
	 * @param showLimits	draw limits or not
	 */
	public Bitmap renderGraph(boolean isCelcius, List<TempRecord> records, int lowLimit, int highLimit, int width, int height, int limitMode, boolean showLimits){
		Bitmap buffer = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(buffer);
	    this.isCelsius = isCelcius;
        // Limits arrive in °C and are stored in display units, the same units as axisTemps.
        this.lowLimit = TemperatureUtils.toDisplayTemp(this.isCelsius, lowLimit);
        this.highLimit = TemperatureUtils.toDisplayTemp(this.isCelsius, highLimit);
	    
        this.showLimits = showLimits;
	    this.limitMode = limitMode;
	    if(records==null){
	    	records = new ArrayList<TempRecord>();
	    }
	    
	    // Must precede updateXLabels and drawing: those read readings.get(0).
	    prepareData(records, isCelcius, width, height);
			    
	    //set x labels, accept latest 24 hours
	    if(records.size()>0){
        	if(xLabels == null){
	    		xLabels = new ArrayList<String>();
	    	}else{
	    		xLabels.clear();
	    	}
    		updateXLabels(readings.get(0).getDate().getTime());
	    }else{
	    	xLabels.clear();
	    }
	    //sub-render
	    drawAxes(canvas);
	    drawLimits(canvas);
	    drawLines(canvas);
		return buffer;
	}
	
}
