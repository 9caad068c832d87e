package com.selsavio.pmta.api.accounter;

import com.selsavio.pmta.api.NativeObject;

/**
 * NativeObject holding the native side of an AccountingReader
 */
class ReaderHandle extends NativeObject {
   
   /**
    * Create a new ReaderHandle for the given reader and native value
    */
   ReaderHandle(AccountingReader ar, long readerData)
   {
       super(readerData);
       // The handle keeps its owning reader reachable for as long as the handle itself is alive.
       reader = ar;
   }
   
   /**
    * free the native reader object owned by this object
    */
   protected void free(long readerData) {
    // This pairs with AccountingReader.alloc, which produced the value being freed.
    AccountingReader.free(readerData);
   }
   
   // the reader owning this handle
   private final AccountingReader reader;
}
