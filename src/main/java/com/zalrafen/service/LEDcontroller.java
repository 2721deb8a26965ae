package com.zalrafen.service;

import android.graphics.Color;

import java.io.IOException;

import mistral.lib.SysfsHelper;

/**
 * Drives the sensor LEDs through sysfs brightness files; at most one of red, green and blue is
 * left lit by any call.
 */
public class LEDcontroller {

	private static SysfsHelper ledEnabler = new SysfsHelper();
	
	public static void setLED(int color, boolean newState) {
        // Determine to turn ON or OFF depending on state.
        String desired_state = newState ? "255" : "0";

        // Any IOException or other exception from a write is printed and swallowed, so a failed
        // write leaves the LEDs partly updated and the caller is never told.
        if (ledEnabler != null) {
            try {
            	
                // Colors are ARGB ints with full alpha, so 0xFFFF0000 is red; any other value,
                // including one with a different alpha, matches no case and changes nothing.
                switch (color) {
                    case Color.RED:
                    		/* 
                    		 * Turn OFF all LEDs but red.
                    		 */
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_green/brightness", "0");
                    		// The other two LEDs are cleared before the chosen one is written, so
                    		// newState false turns all three off.
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_blue/brightness", "0");
                    		
                    		// Turn ON red if newState = true, else turn it off too.
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_red/brightness", desired_state);
                            break;

                    case Color.GREEN:
                    		/* 
                    		 * Turn OFF all LEDs but green.
                    		 */
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_red/brightness", "0");
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_blue/brightness", "0");
                    		
                    		// Turn ON green if newState = true, else turn it off too.
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_green/brightness", desired_state);
                            break;
                            
                    case Color.BLUE:
                    		/* 
                    		 * Turn OFF all LEDs but blue.
                    		 */
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_red/brightness", "0");
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_green/brightness", "0");
                    		
                    		// Turn ON blue if newState = true, else turn it off too.
                    		ledEnabler.writeToSysfs("/sys/class/leds/sensor_blue/brightness", desired_state);
                            break;                           
                        
                }      
            } catch(IOException ioe) {
            	ioe.printStackTrace();
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }

    }
}
