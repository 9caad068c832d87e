/*
 * Collects the bytes of one mail merge part as a list of read-ready byte buffers. Message.send
 * sizes them with getSize for its BDAT line and then passes them to the sender through send. In
 * 7-bit or 8-bit mode, addData doubles every '[' while addMergeData stores bytes unchanged. In
 * base64 mode, addData passes bytes through the encoder, and flushBase64 appends its pending
 * output when the encoding changes or the part is sent.
 */
package com.selsavio.pmta.api.submitter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

class Part
{
    /**
     * Starts as ENCODING_7BIT and changes only through setEncoding, which accepts just the three
     * Message encoding constants.
     */
    private int _encoding;
    private Base64 _encoder;
    /**
     * Each element is a flipped ByteBuffer whose remaining bytes are exactly the stored data.
     */
    private Vector _data;

    public Part()
    {
        _encoding = Message.ENCODING_7BIT;
        _encoder = new Base64();
        _data = new Vector();
    }

    public void send(SmtpSender sock) throws IOException, ServiceException
    {
        // Message.send has flushed trailing base64 output already, so that its BDAT line counts
        // it; this call then adds nothing.
        this.flushBase64();

        ByteBuffer[] bufs = new ByteBuffer[_data.size()];
        _data.copyInto( bufs );

        // The size is summed again here, so it matches the BDAT count only if nothing was added
        // after Message's flush.
        sock.sendData( bufs, this.getSize() );
    }

    public long getSize()
    {
        long sizeAccum = 0;

        for (Iterator bi = _data.iterator(); bi.hasNext();)
        {
            ByteBuffer bb = (ByteBuffer) bi.next();
            // Buffers are flipped after filling and never read here, so remaining() equals each
            // stored length.
            sizeAccum += bb.remaining();
        }

        return sizeAccum;
    }

    public void setEncoding(int encoding)
    {
        if ((encoding == Message.ENCODING_BASE64) || (encoding == Message.ENCODING_7BIT)
                || (encoding == Message.ENCODING_8BIT))
        {
            // Flushing must come before the assignment, because flushBase64 acts only while the
            // encoding is still base64.
            this.flushBase64();

            _encoding = encoding;
        }
        else
        {

            throw new IllegalArgumentException( "Encoding not recognized" );
        }
    }

    /**
     * If we started with base64 encoding, make sure to shove out the trailing
     * bytes and a newline
     */
    void flushBase64()
    {
        if (_encoding == Message.ENCODING_BASE64)
        {
            // The array holds the flushed bytes plus one added '\n' when the last byte is not
            // already a newline.
            byte[] finalDataBytes = new byte[5];
            int v = _encoder.flush( finalDataBytes );
            if (v > 0)
            {
                // terminate the final encoded line with a newline
                if (finalDataBytes[v - 1] != '\n')
                {
                    finalDataBytes[v++] = '\n';
                }

                this.doAddData( finalDataBytes, 0, v, false );
            }
        }
    }

    public void addData(byte[] bytes)
    {
        if (_encoding != Message.ENCODING_BASE64)
        {
            int start = 0;

            // split the data after each '[' so every such chunk gets an extra '['
            while (start < bytes.length)
            {
                // For example, "a[b" is stored as "a[[" and "b", while "a[b[" becomes "a[[" and
                // "b[[" with no tail.
                int last = indexOf( bytes, 0x5b, start );
                if (last == -1)
                {
                    break;
                }

                // copy in everything from start to last
                this.doAddData( bytes, start, last - start + 1, true );
                start = last + 1;
            }

            if (start < bytes.length)
            {
                this.doAddData( bytes, start, bytes.length - start, false );
            }
        }
        else
        {
            byte[] push = _encoder.encodeBytes( bytes );
            this.doAddData( push, 0, push.length, false );
        }
    }

    private void doAddData(byte[] newBytes, int off, int len, boolean trail)
    {
        // When trail is set, one extra byte is reserved for the doubled '['.
        ByteBuffer bb = ByteBuffer.allocate( len + (trail ? 1 : 0) );
        bb.put( newBytes, off, len );
        if (trail)
        {
            bb.put( (byte) 0x5b );
        }
        bb.flip();

        _data.add( bb );
    }

    static int indexOf(byte[] bytes, int needle, int start)
    {
        for (int i = start; i < bytes.length; i++)
        {
            if (bytes[i] == (byte) needle)
            {
                return i;
            }
        }

        return -1;
    }

    public void addMergeData(byte[] bytes)
    {
        if ((_encoding == Message.ENCODING_7BIT) || (_encoding == Message.ENCODING_8BIT))
        {
            // No doubling is done here, so merge data goes out exactly as given.
            this.doAddData( bytes, 0, bytes.length, false );
        }
        else
        {
            throw new IllegalStateException( "Merge parts are only allowed in 7 or 8 bit encoding." );
        }
    }
}
