/*
 * Supplies a metric source built with a null superclass argument and labelled with the constant
 * evtaTiaLogin.
 */
package ru.evtatia.sdk.kassa.payments.metrics;

/**
 * Metric source indicating EvtaTia login.
 */
public final class EvtaTiaLoginSource extends MetricSource {

    public EvtaTiaLoginSource() {
        super(null);
    }

    @Override
    public String getLabel() {
        return "evtaTiaLogin";
    }
}
