/*
 * Keeps a JavaFX list of order rows in step with the trade currently selected in the assignment
 * view. One coroutine collects the app-wide event stream on the IO dispatcher. A selection event
 * keyed "assignment-trade" loads the trade by uuid, and trade or order events about the current
 * trade call refresh. refresh reloads the trade from the database and rebuilds the rows, with each
 * write to tradeProperty and orders made inside fx. deleteOrder does not refresh by itself; the
 * list changes when a matching OrderDeletedEvent is collected.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.event.SelectSingleItemEvent
import com.weldenor.trading.lot.app.view.assignment.item.OrderUI
import com.weldenor.trading.lot.business.cmd.DeleteOrderCmd
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.OrderCreatedEvent
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.util.coroutine.fx

import io.ebean.DB

import jakarta.persistence.EntityNotFoundException

import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.SortedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * The SupervisorJob is a child of parentJob, so cancelling the parent stops event collection,
 * while a failing launched child does not cancel its siblings.
 */
internal class TradeOrdersPaneMC(parentJob: Job) : CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()) {
    val tradeProperty = SimpleObjectProperty<TradeDB?>(null)
    val orders: ObservableList<OrderUI> = FXCollections.observableArrayList<OrderUI>()
    /**
     * sortedOrders tracks every change to orders; until a comparator is set, it keeps the source
     * order.
     */
    val sortedOrders = SortedList<OrderUI>(orders)
    
    init {
        launch {
            // onSubscription runs the first refresh only after the collector is subscribed, so
            // events emitted during that initial load are still delivered.
            EventManager.events.onSubscription { refresh() }.expandCombinedEvents().collect {
                when (it) {
                    is SelectSingleItemEvent -> {
                        if (it.key == "assignment-trade") {
                            // findOne returns null when no trade has this uuid, so the selection
                            // is cleared and refresh then empties the list.
                            val trade = QTradeDB().uuid.eq(it.uuid).findOne()
                            fx {
                                tradeProperty.value = trade
                            }
                            refresh()
                        }
                    }
                    
                    is TradeUpdatedEvent -> {
                        // While nothing is selected, tradeProperty.value is null, so events about
                        // any real trade fail this check and are ignored.
                        if (it.trade == tradeProperty.value) {
                            refresh()
                        }
                    }
                    
                    is OrderCreatedEvent -> {
                        if (it.order.getTrade() == tradeProperty.value) {
                            refresh()
                        }
                    }
                    
                    is OrderUpdatedEvent -> {
                        if (it.order.getTrade() == tradeProperty.value) {
                            refresh()
                        }
                    }
                    
                    is OrderDeletedEvent -> {
                        if (it.trade == tradeProperty.value) {
                            refresh()
                        }
                    }
                }
            }
        }
    }
    
    fun deleteOrder(order: OrderDB) {
        launch {
            DeleteOrderCmd(order).execute()
        }
    }
    
    suspend fun refresh() {
        // A trade that no longer exists in the database is dropped from the selection
        val newTrade = tradeProperty.value?.let {
            try {
                DB.refresh(it)
                it
            } catch (e: EntityNotFoundException) {
                null
            }
        }
        fx {
            tradeProperty.value = newTrade
        }
        if (newTrade != null) {
            // Orders are loaded and wrapped in OrderUI off the FX thread, and only the finished
            // list is handed to fx, where setAll swaps the contents in one change.
            val orders = newTrade.getOrders()
                .map { OrderUI(it) }
            fx {
                this@TradeOrdersPaneMC.orders.setAll(orders)
            }
        } else {
            fx {
                this@TradeOrdersPaneMC.orders.clear()
            }
        }
    }
}
