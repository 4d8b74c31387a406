/*
 * Converts Celsius temperatures to the display unit and builds display strings for TempValue
 * readings. The unit choice comes from AppSettings' alarm settings. formatReading and formatValues
 * both convert the reading's value, low and high with toDisplayTemp, then use the type to pick a
 * single value or a range. formatReading also prefixes a label resolved through getLabelResId.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;

import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.TempValue;

public class TemperatureUtils {
	
	public static int getLabelResId(TempValue tempReading){
		// flags must be a valid index into AppSettings.labelResIds; anything else throws
		// ArrayIndexOutOfBoundsException.
		return AppSettings.labelResIds[tempReading.getFlags()];
	}

	/**
	 * Converts to Fahrenheit when not Celsius, then rounds by adding 0.5 and truncating; e.g. 37
	 * gives 98.6+0.5=99.1, so 99. The cast truncates toward zero, so -3.7 gives -3.
	 */
	public static int toDisplayTemp(boolean isCelsius, float degC){
		float temp = degC;
		if (!isCelsius) {
			temp = (float) (degC * 1.8 + 32);
		} 
		return (int)(temp+0.5f);
	}
	
	public static String formatReading(Context context, TempValue tempReading){
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        
        
        String tempPrefix = getLabel(context, tempReading)+" ";
        String tempUnit = getUnitSymbol(context, settings.isCelsius());

		int temp = 0;
		int tempRangeStart = 0;
		int tempRangeEnd = 0;
		
		// All three values are converted even though only one or two are used, depending on the
		// type.
		temp = toDisplayTemp(settings.isCelsius(), tempReading.getValue());
		tempRangeStart = toDisplayTemp(settings.isCelsius(), tempReading.getLowTemp());
		tempRangeEnd = toDisplayTemp(settings.isCelsius(), tempReading.getHighTemp());
		
		// type 2 is a temperature range
		if(tempReading.getType() == 2){
			// The degree sign follows only the low end, and the unit symbol follows the high end.
			return tempPrefix+tempRangeStart+"\u00b0~"+tempRangeEnd+tempUnit;
		}else{
			return tempPrefix+temp+tempUnit;
		}
		
	}
	
	public static String getUnitSymbol(Context context, boolean isCelsius){
		return isCelsius ? context.getString(R.string.unit_c) 
				: context.getString(R.string.unit_f);
	}

    public static String formatTemperature(Context context, boolean isCelsius, int temperatureC){
        String tempUnit = getUnitSymbol(context, isCelsius);
        // The int Celsius value is widened to float before conversion and rounding.
        int temp = toDisplayTemp(isCelsius, temperatureC);

        return temp+tempUnit;
    }

    public static float toCelsius(boolean isCelsius, float temp){
        float celsius = temp;

        if(!isCelsius){
            // Reverses the Fahrenheit conversion without rounding; e.g. 212 gives 100.
            celsius = (float) ((temp - 32)/1.8);
        }

        return celsius;
    }
	
	public static String formatValues(Context context, TempValue tempReading){
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        
        
        // The empty prefix keeps this output identical to formatReading minus the label.
        String tempPrefix = "";
        String tempUnit = getUnitSymbol(context, settings.isCelsius());

		int temp = 0;
		int tempRangeStart = 0;
		int tempRangeEnd = 0;
		
		temp = toDisplayTemp(settings.isCelsius(), tempReading.getValue());
		tempRangeStart = toDisplayTemp(settings.isCelsius(), tempReading.getLowTemp());
		tempRangeEnd = toDisplayTemp(settings.isCelsius(), tempReading.getHighTemp());
		
		if(tempReading.getType() == 2){
			return tempPrefix+tempRangeStart+"\u00b0~"+tempRangeEnd+tempUnit;
		}else{
			return tempPrefix+temp+tempUnit;
		}
		
	}
	
	public static String getLabel(Context context, TempValue tempReading){
		
		return context.getString((getLabelResId(tempReading)));
		
	}

}
