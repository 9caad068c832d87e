package com.selsavio.pmta.api.accounter;

import com.selsavio.pmta.api.NativeObject;

import java.io.IOException;

/**
 * The AccountingReader class allows client programs to parse a PowerMTA
 * accounting file in XML notation
 *
 * A client call the read method in a thread, and the AccountingProcessor
 * instance will be used to handle each structure (the top-level structure is 
 * the entire file).
 *
 * Use internally:
 *
 * final AccountingReader ah = new AccountingReader(accProc);
 * ah.open(aFile, AccountingReader.FOLLOW);
 * (resume code)
 */
public class AccountingReader {
  
  
  /*
   * PUBLIC Methods
   */

  /**
   * Instantiate a new receiver.
   */
  public AccountingReader(AccountingProcessor ap) {
	this.accProc = ap;
	if( this.accProc == null ) {
	  throw new NullPointerException("Must have an AccountingProcessor");
	}

    // The _accounter field initializer runs before this body, so the native object is already
    // allocated when init prepares it.
    init(_accounter.toLong());
  }
  
  /** 
   * Open up the accounting file for parsing.
   *
   * The accounting processor of this reader is passed along 
   */
  public void open(String file, int flags) throws IOException { 
    // Every native call passes this reader's native value together with the processor given to the
    // constructor.
    open(_accounter.toLong(), file, flags, this.accProc) ;
  }
  private native void open(long id, String fileName, int flags, AccountingProcessor proc) throws IOException;

  /**
   * Stop reading from the accounting file.
   */
  public void close() {
    close(_accounter.toLong(), this.accProc);
  }
  private native void close(long id, AccountingProcessor proc);

  /**
   * Perform a read on the file
   *
   * @return the result of the native read
   */
  public boolean read() throws IOException {
	return read(_accounter.toLong(), this.accProc);
  }
  private native boolean read(long id, AccountingProcessor proc) throws IOException;

  /** 
   * flag for the open() method
   */
  public static final int FOLLOW = 1; 

  /*
   * PRIVATE Implementation
   */
  
  /**
   * Allocate a native object and return its val as allocated 
   */
  private static native long alloc();
  /**
   * The handle owns the allocated value and frees it through AccountingReader.free, either
   * explicitly or when it is finalized.
   */
  private NativeObject _accounter = new ReaderHandle(this, alloc());
  private AccountingProcessor accProc;

  /**
   * Initialize the native object of this instance
   *
   * @param id  The native object to initialize
   */
  private static native void init(long id);

  /**
   * Free a native object that has been allocated
   *
   * @param obj  The native object to fee
   */ 
  static native void free(long obj);

  static {
      // The library is loaded when the class is initialized, before any native method of this
      // class can run.
      System.loadLibrary("pmtajava");
  }

}
