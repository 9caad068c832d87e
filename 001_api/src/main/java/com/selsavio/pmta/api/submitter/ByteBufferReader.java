package com.selsavio.pmta.api.submitter;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This is a quick and dirty Reader class that uses a SocketChannel and a
 * direct ByteBuffer to implement a Reader. The main reason for the existence
 * of this class is to implement ready() on top of the SocketChannel.
 * 
 * DO NOT MISTAKE THIS FOR READBUFFERED ON A BYTEBUFFER !!!!!!
 */
class ByteBufferReader extends Reader
{
    public final static int BUFFERSIZE = 4096;

    public final static int MAXLINELENGTH = 1024;

    /**
     * Kept in read mode between calls: position is the next unread byte and limit is the end of
     * valid data.
     */
    private ByteBuffer _b; // this contains our spool-level buffer
    /**
     * Kept across calls so a line split over several reads is still measured as a whole.
     */
    private int _newlineBefore; // number of non-newline characters we know about

    /*
     * The channel we are reading from to fill a _b if we ever run out.
     */
    private SocketChannel _c;

    /**
     * Default constructor.
     * 
     * @param ch SocketChannel to use for reading
     */
    ByteBufferReader( SocketChannel ch )
    {
        _b = ByteBuffer.allocateDirect( BUFFERSIZE );
        // Sets limit to 0 so the first read or ready call fills the buffer from the channel.
        _b.flip(); // make read buffer be empty

        _c = ch;
        _newlineBefore = 0;
    }

    /**
     * A special close method. which does not work as specified
     */
    public void close() throws IOException
    {
        // no op because this is a glue class mostly
    }

    /**
     * This reader does not support this method.
     * 
     * @see java.io.Reader#mark(int)
     */
    public void mark( int r )
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This reader does not support this method.
     * 
     * @see java.io.Reader#reset()
     */
    public void reset()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This reader does not support this method.
     * 
     * @see java.io.Reader#markSupported()
     */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Returns true if buffered data is left, otherwise performs a
     * non-blocking read on the channel and returns whether any data arrived.
     * 
     * @see java.io.Reader#ready()
     */
    public boolean ready() throws IOException
    {
        // first check our local buffer to see if anything is still here

        if (_b.remaining() > 0)
        {
            return true;
        }

        _b.clear(); // atomically move position-limit

        // A non-blocking read returns at once with whatever has arrived, possibly nothing;
        // blocking mode is restored for all other reads.
        _c.configureBlocking( false );
        _c.read( _b );
        _c.configureBlocking( true );

        _b.flip();
        return _b.remaining() > 0;
    }

    /**
     * Skip chars is unimplemented, so we throw away everything we have and
     * return the size of what can be thrown away.
     * 
     * @see java.io.Reader#skip(long)
     */
    public long skip( long n ) throws IOException
    {
        // Discards at most the bytes already buffered or one channel fill; n is not consulted.
        readIfNecessary();

        int len = _b.remaining();
        _b.position( _b.position() + len );
        return len;
    }

    /**
     * Attempts to fill our _b if we have run out of data.
     * 
     * @return false if no data (EOF), true otherwise
     */
    boolean readIfNecessary() throws IOException
    {
        if (_b.remaining() == 0)
        {
            _b.clear(); // atomically move position-limit
            // In blocking mode this waits until at least one byte arrives or the stream ends.
            int r = _c.read( _b );
            _b.flip();

            // EOF
            if (r == -1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @see java.io.Reader#read()
     */
    public int read() throws IOException
    {
        if (!readIfNecessary())
        {
            return -1;
        }

        return _b.get() & 0xFF;
    }

    /**
     * @see java.io.Reader#read(char[])
     */
    public int read( char[] cbuf ) throws IOException
    {
        return read( cbuf, 0, cbuf.length );
    }

    /**
     * Allows a read into a char array. Whenever a line would exceed
     * MAXLINELENGTH characters without a CR or LF, we throw an IOException.
     * 
     * @see java.io.Reader#read(char[], int, int)
     */
    public int read( char[] cbuf, int off, int len ) throws IOException
    {
        if (!readIfNecessary())
        {
            return -1;
        }

        // Returns at most what is buffered, so one call never reads the channel more than once.
        int count = Math.min( len, _b.remaining() );

        for (int i = 0; i < count; i++)
        {
            byte c = _b.get();
            cbuf[off + i] = (char) (c & 0xFF);

            // count characters since the last newline and fail
            // if the line gets too long

            if ((c == '\n') || (c == '\r'))
            {
                _newlineBefore = 0;
            }
            else
            {
                _newlineBefore++;
                // For example, 1024 characters without CR or LF are accepted; the 1025th throws.
                if (_newlineBefore > MAXLINELENGTH)
                {
                    throw new IOException( "SMTP error: line too long" );
                }
            }
        }
        
        return count;
    }
}
