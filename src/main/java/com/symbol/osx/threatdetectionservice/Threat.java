/*
 * Mutable record for one threat type: an enabled flag, a Wi-Fi timeout that starts at 0, and an
 * action list that starts null.
 */
package com.symbol.osx.threatdetectionservice;

import java.util.List;

class Threat
{
    public int threatType;
    public boolean enabled;
    public int wifiTimeout;
    public List<ThreatAction> actionList;
    
    public Threat(int threatType){
        this.threatType = threatType;
        
        this.wifiTimeout = 0;
        
        this.actionList = null;
    }
}
