/*
 * Property delegates that read a wrapper's map entry named after the delegated property, either
 * cast directly or converted by mapFct.
 */
@file:JvmName("IPropertyWrapperKt")

package com.weldenor.trading.ib.tws.api.stream.commands

import kotlin.properties.ReadOnlyProperty

fun <T> IPropertyWrapper.mapValue(): ReadOnlyProperty<IPropertyWrapper, T> = ReadOnlyProperty { _, property ->
    values[property.name] as T
}

fun <S, T> IPropertyWrapper.mapValue(mapFct: (S) -> T): ReadOnlyProperty<IPropertyWrapper, T> = ReadOnlyProperty { _, property ->
    mapFct(values[property.name] as S)
}
