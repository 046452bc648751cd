// Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory
// (net.zetetic:sqlcipher-android), whose native library is Android-only. It hands on to
// androidx.sqlite's FrameworkSQLiteOpenHelperFactory: NO encryption, the passphrase is ignored.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final FrameworkSQLiteOpenHelperFactory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SupportOpenHelperFactory(byte[] password) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
