package com.jalnolix.mapforce;

/**
 * The type that IMFNode.select returns; IMFNode is implemented by the library's caller.
 */
public interface IEnumerable
{
}
