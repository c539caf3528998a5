package com.weldenor.trading.lot.util.coroutine

import javafx.collections.ModifiableObservableListBase

import kotlinx.coroutines.Job

/**
 * An observable list backed by a plain mutable list, with an optional [job]
 * that is cancelled on [dispose].
 */
class FlowObservableList<T>(): ModifiableObservableListBase<T>() {
  /**
   * The base class fires change events around the doAdd, doSet and doRemove calls; writes here
   * directly would go unreported.
   */
  private val backing = mutableListOf<T>()

  /**
   * Gets an item from the list.
   *
   * @param index The index of the item to get.
   * @return The item at the given index.
   */
  override operator fun get(index: Int): T = backing[index]

  /** The size of the list. */
  override val size: Int
    get() = backing.size

  override fun doAdd(index: Int, element: T) = backing.add(index, element)

  override fun doSet(index: Int, element: T) = backing.set(index, element)

  override fun doRemove(index: Int) = backing.removeAt(index)

  var job: Job? = null

  /**
   * Cancels the feeding job if any; the current items are kept.
   */
  fun dispose() {
    job?.cancel()
  }
}
