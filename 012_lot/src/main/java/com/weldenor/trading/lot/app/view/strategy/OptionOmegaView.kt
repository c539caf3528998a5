/*
 * Turns Kotlin-script DSL text into backtest configurations using the JSR-223 "kts" engine, and
 * supplies a starter script. evaluateDsl puts a fixed import block in front of the caller's text.
 * It sets the thread's context class loader to the loader of BacktestConfig while the script runs,
 * then restores the previous one. The script's last value sets the result: a list keeps only its
 * BacktestConfig elements, and a single config is wrapped in a list.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.model.BacktestConfig
import javax.script.ScriptEngineManager

/**
 * Put in front of every script, so DSL text can use the dsl and model packages without import
 * lines of its own.
 */
private val DEFAULT_DSL_TEMPLATE_IMPORT = """
import com.trading.optionomega.dsl.*
import com.trading.optionomega.model.*
"""

/**
 * Sample grid script with no import lines, so it needs the prefix that evaluateDsl adds.
 */
internal val DEFAULT_DSL_TEMPLATE: String = """
    backtestGrid("Opening Put") {
    	dates {
    		from("2020-01-01")
    		to("2025-03-30")
    	}

    	tickers(Ticker.SPY)

    	strategies {
    		combo { sell put fixedPremium(0.60) dte 0 }
    		combo { sell put fixedPremium(0.70) dte 0 }
    		combo { sell put fixedPremium(0.80) dte 0 }
    	}

    	entry {
    		frequency(Frequency.DAILY)
    		varying {
    			at("10:00", "10:30", "11:00") timezone NY
    			gapUpMax(null, 0.01)
             gapDownMax(null, 0.02)
             moveUpMin(null, 0.0)
    		}
    	}
     
    	allocation {
    		startingFunds(10_000)
    		marginPercent(100)
    		maxOpenPositions(1)
    		maxContractsPerTrade(1)
    		ignoreMarginRequirements(true)
    	}

    	exit {
    		varying {
    			stopLoss(null, 1.0, 2.0, 3.0)
    		}
    	}
    }
""".trimIndent()

internal fun evaluateDsl(dslText: String): List<BacktestConfig> {
   val appLoader = BacktestConfig::class.java.classLoader;
   val prevLoader = Thread.currentThread().contextClassLoader;
   // Class lookups made through the context loader now find the same classes as BacktestConfig.
   Thread.currentThread().contextClassLoader = appLoader;
   try {
       val scriptEngine =
           ScriptEngineManager(appLoader).getEngineByExtension("kts")
               ?: error("Kotlin Script Engine not found. Is kotlin-scripting-jsr223 on the classpath?")
               
       // Execute the string script
       val result = scriptEngine.eval(DEFAULT_DSL_TEMPLATE_IMPORT + dslText)

       // Example: a list holding two configs and one string yields two configs, while a null
       // result reaches the error branch.
       return when (result) {
           is List<*> -> result.filterIsInstance<BacktestConfig>()
           is BacktestConfig -> listOf(result)
           else -> error("DSL muss eine List<BacktestConfig> oder ein BacktestConfig zurueckgeben, war: ${result?.javaClass?.name}")
       }
   } finally {
       // Runs even when eval or the result check throws, so the caller's loader is always
       // restored.
       Thread.currentThread().contextClassLoader = prevLoader;
   }
}
