package com.weldenor.trading.ib.tws.api

/**
 * IB-Code 1101: IB bestätigt die Wiederherstellung der Verbindung, die Daten sind jedoch verloren;
 * sämtliche Abos müssen neu gestellt werden.
 */
class TwsSubscriptionsLostException(message: String = "TWS meldet 1101: IB-Verbindung wiederhergestellt, Daten verloren – Abos müssen neu gestellt werden"):
    TwsDisconnectedException(message)
