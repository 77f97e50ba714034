/*
 * Base of the sync chain. runStep logs the step's number and name, then performStep does the work
 * and calls chainStep, which hands the next step its number plus one and the shared SyncProcess
 * and runs it at once on the same thread. setCallback must be called on the first step before
 * runStep.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;

public abstract class SyncStep
{
	protected int stepNumber = 1;
	protected SyncProcess callback;

	public final void runStep()
	{
		SyncProcess.log("Step " + stepNumber + ": " + getStepName());
		performStep();
	}

	protected abstract void performStep();

	protected abstract String getStepName();

	protected final void chainStep(SyncStep nextStep)
	{
		nextStep.stepNumber = stepNumber + 1;
		nextStep.callback = callback;
		nextStep.runStep();
	}

	public final void setCallback(SyncProcess callback)
	{
		this.callback = callback;
	}
}
