package com.meldelin.interfaces;

/**
 * Behaviour that moves a payment flow on to its next step.
 */
public interface IPaymentBehaviour
{
    /**
     * Called to advance the flow; the implementation decides which step follows.
     */
    void nextStep();
}
