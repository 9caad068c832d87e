package com.selsavio.pmta.api.submitter;

import static org.junit.Assert.assertEquals;

import com.selsavio.pmta.stubs.mta.MtaStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the MTA stand-in in-process for a test, and reads what it spooled.
 */
public abstract class MtaTestCase
{
    @Rule
    public TemporaryFolder spool = new TemporaryFolder();

    private MtaStub _mta;

    @After
    public void stopMta() throws Exception
    {
        if (_mta != null)
        {
            _mta.close();
        }
    }

    /** Starts the stand-in, with feeder user "feeder" and password "secret" if login is true. */
    protected MtaStub mta( int port, boolean login, boolean refuseMerge ) throws Exception
    {
        _mta = new MtaStub( port, login ? "feeder" : null, login ? "secret" : null, refuseMerge,
                            spool.getRoot() ).start();
        return _mta;
    }

    /** The one message that the stand-in spooled. */
    protected String spooled() throws Exception
    {
        File[] files = spool.getRoot().listFiles();
        assertEquals( 1, files.length );
        return new String( Files.readAllBytes( files[0].toPath() ), "UTF-8" );
    }

}
