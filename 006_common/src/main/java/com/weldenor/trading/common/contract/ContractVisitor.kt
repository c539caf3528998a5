/*
 * Double dispatch over six contract kinds, with each visit returning one RESULT type.
 */
package com.weldenor.trading.common.contract

interface ContractVisitor<RESULT> {
    fun visit(future: Future): RESULT

    fun visit(index: Index): RESULT

    fun visit(option: Option): RESULT

    fun visit(stock: Stock): RESULT

    fun visit(combo: Combo): RESULT

    fun visit(cfd: Cfd): RESULT
}
