package com.selsavio.pmta.api.submitter;

/**
 * Streaming base64 encoder for part data, in lines of 76 characters each ended by '\n'.
 * Bytes that do not fill a 3-byte group wait for the next call or for flush.
 */
class Base64
{
    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    public final static int LINELENGTH = 76;

    private byte[] _pending;
    private int _pendingCount;
    private int _lineLength;

    public Base64()
    {
        _pending = new byte[3];
        _pendingCount = 0;
        _lineLength = 0;
    }

    /**
     * Encodes the given bytes together with those left over from the last call.
     */
    public byte[] encodeBytes( byte[] bytes )
    {
        int groups = (_pendingCount + bytes.length) / 3;
        byte[] out = new byte[groups * 4 + (_lineLength + groups * 4) / LINELENGTH];
        int o = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            _pending[_pendingCount++] = bytes[i];
            if (_pendingCount == 3)
            {
                o = encodeGroup( out, o );
            }
        }

        return out;
    }

    /**
     * Writes the padded last group into out, with '\n' when it completes a line and out has
     * room; with nothing pending, writes the '\n' that ends an open line. Starts a new stream.
     *
     * @return the number of bytes written, 0 when nothing is pending and no line is open
     */
    public int flush( byte[] out )
    {
        int o = 0;
        if (_pendingCount > 0)
        {
            int missing = 3 - _pendingCount;
            while (_pendingCount < 3)
            {
                _pending[_pendingCount++] = 0;
            }

            o = encodeGroup( out, 0 );
            for (int i = 0; i < missing; i++)
            {
                out[3 - i] = '=';
            }
        }
        else if (_lineLength > 0 && out.length > 0)
        {
            out[o++] = '\n';
        }
        _lineLength = 0;

        return o;
    }

    private int encodeGroup( byte[] out, int o )
    {
        int v = ((_pending[0] & 0xff) << 16) | ((_pending[1] & 0xff) << 8) | (_pending[2] & 0xff);
        for (int shift = 18; shift >= 0; shift -= 6)
        {
            out[o++] = ALPHABET[(v >> shift) & 0x3f];
        }
        _pendingCount = 0;

        _lineLength += 4;
        if (_lineLength == LINELENGTH && o < out.length)
        {
            out[o++] = '\n';
            _lineLength = 0;
        }

        return o;
    }

    /**
     * Decodes base64 text, such as the server's AUTH challenge.
     */
    public String decode( String s64 )
    {
        return new String( java.util.Base64.getMimeDecoder().decode( s64 ) );
    }
}
