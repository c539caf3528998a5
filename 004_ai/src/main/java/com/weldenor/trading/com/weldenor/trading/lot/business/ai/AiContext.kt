/*
 * Declares an empty class that every AiFunction receives as its context.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai

class AiContext
