/*
 * Abstract card-reader API with one lazily created shared instance; the first getInstance(Context)
 * picks the implementation, later calls return it.
 */
package com.zalrafen.service;

import android.content.Context;

public abstract class ElyctisCard {
  private static ElyctisCard m_single = null;

  public abstract boolean openCardReader(Context context);

  public abstract boolean closeCardReader();

  public abstract boolean isCardPresent();

  public abstract boolean openCard();

  public abstract void closeCard();

  public abstract byte[] transmit(byte[] command);

  public static ElyctisCard getInstance(Context context) {

    if (m_single == null) {

      // Read only on first creation: "SCard" in any case selects ElyctisSCard; null or anything
      // else selects ElyctisMRTDCard.
      String api = Preferences.getStringValue(Preferences.Preference.PREF_ELYCTIS_CARD_API);

      if ((api != null) && api.equalsIgnoreCase("SCard")) {
        m_single = new ElyctisSCard(context);
      } else {
        m_single = new ElyctisMRTDCard(context);
      }
    }

    return m_single;
  }

  /**
   * Returns null until an instance exists.
   */
  public static ElyctisCard getInstance() {
    return m_single;
  }
}
