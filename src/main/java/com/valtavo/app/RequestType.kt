/*
 * Maps each request kind to its integer code, with GET_INFO as 101.
 */
package com.valtavo.app

enum class RequestType(val value: Int) {
  GET_INFO(101)
}
