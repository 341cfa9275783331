package com.symbol.osx.threatdetectionservice;

import java.util.List;

class Threat
{
    public int threatType;
    public boolean enabled;
    public int wifiTimout;
    public List<ThreatAction> actionList;
    
    public Threat(int threaType){
        this.threatType = threaType;
        
        this.wifiTimout = 0;
        
        this.actionList = null;
    }
}
