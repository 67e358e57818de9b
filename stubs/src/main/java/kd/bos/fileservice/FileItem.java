// Stand-in for the host platform's upload item (name, target path, content).
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Carries an upload's name, target path, content stream and a rename-if-exists flag.
 */
public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
