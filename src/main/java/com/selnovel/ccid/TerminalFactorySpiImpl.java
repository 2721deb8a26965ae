/*
 * Supplies card terminal sets for the factory. The no-argument engineTerminals returns null, while
 * the overload wraps the given parent activity in a new CardTerminalsImpl.
 */
package com.selnovel.ccid;

import com.selnovel.smartcardio.CardTerminals;
import com.selnovel.smartcardio.TerminalFactorySpi;

public final class TerminalFactorySpiImpl extends TerminalFactorySpi
{
	public TerminalFactorySpiImpl()
	{
		super();
	}

	@Override
	public CardTerminals engineTerminals()
	{
		return null;
	}

	public CardTerminals engineTerminals(Object iParentActivity)
	{
		return new CardTerminalsImpl(iParentActivity);
	}

}
