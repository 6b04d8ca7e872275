package com.brirodor.server.provider.idlist;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory id list. With a BackupDir every new id is appended to the file &lt;name&gt;.ids there,
 * which is read back at startup.
 */
public class IdListMemoryProvider implements IdListProvider {

    private static final String CFG_BACKUP_DIR = "BackupDir";
    private static final String BACKUP_FILE_EXT = ".ids";

    private final String mName;
    private final Set<String> mIds = ConcurrentHashMap.newKeySet();
    private final Writer mBackupWriter;

    public IdListMemoryProvider(Configuration configuration) throws ConfigurationException {
        mName = configuration.getName();
        String dirPath = configuration.getTrimmedValue(CFG_BACKUP_DIR);
        if (dirPath == null) {
            mBackupWriter = null;
            return;
        }
        File file;
        try {
            file = new File(SysTool.ensureDirectory(dirPath), mName + BACKUP_FILE_EXT);
        }
        catch (FileManagementException e) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_DIR) + ": " + e.getMessage());
        }
        try {
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        mIds.add(line);
                    }
                }
            }
            mBackupWriter = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new ConfigurationException("[" + mName + "] could not load '" + file + "': " + SysTool.getMessageOrStackTrace(e));
        }
    }

    @Override
    public void addId(String id) throws IdListException {
        if (mIds.add(id) && mBackupWriter != null) {
            synchronized (mBackupWriter) {
                try {
                    mBackupWriter.write(id + "\n");
                    mBackupWriter.flush();
                }
                catch (IOException e) {
                    throw new IdListException("[" + mName + "] could not save id '" + id + "': " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean existId(String id) {
        return mIds.contains(id);
    }

    @Override
    public void terminate() {
        if (mBackupWriter != null) {
            synchronized (mBackupWriter) {
                try {
                    mBackupWriter.close();
                }
                catch (IOException e) {
                    // nothing left to write
                }
            }
        }
    }
}
