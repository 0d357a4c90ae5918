/*
 * An empty class that AutoNumberStateMap hands out, one instance per id.
 */
package com.jalnolix.functions;

public class AutoNumberState
{
}
