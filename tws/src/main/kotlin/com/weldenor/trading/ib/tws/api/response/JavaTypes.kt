package com.weldenor.trading.ib.tws.api.response

/** The Java names of the types that SecurityDefinitionOptionalParameterResponse declares its fields with. */
typealias JavaInt = Int
typealias JavaString = String
typealias JavaList<T> = List<T>
