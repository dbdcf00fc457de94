/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.velledex.manager.servers;

class ODBManager$1 {}
