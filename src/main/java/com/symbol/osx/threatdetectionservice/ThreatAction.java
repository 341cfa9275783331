/*
 * Plain holder for one action: a type code and three string parameters.
 */
package com.symbol.osx.threatdetectionservice;

class ThreatAction
{
    public int actionType;
    public String paramStr1;
    public String paramStr2;
    public String paramStr3;

    public ThreatAction() {
    }
}
