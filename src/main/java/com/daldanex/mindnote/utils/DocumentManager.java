/*
 * Stores notes as .txt files in "active" and "done" folders under the app's files/docs directory.
 * The first line of a file is the note's title and the rest is its body. Listing reads titles and
 * sorts newest first, and moving a note renames the file between folders. Saving goes through a
 * temporary file. Backup zips both folders, and restore unpacks a zip back under the root.
 * InitDocumentDir must run before any other method, because all of them use the static folder
 * fields and dateFormat.
 */
package com.daldanex.mindnote.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DocumentManager {
    private static File documentRootDir;
    private static File documentActiveDir;
    private static File documentDoneDir;
    public static SimpleDateFormat dateFormat;

    /**
     * Creates any missing folders and sets dateFormat. Program calls it at startup.
     */
    public static void InitDocumentDir(Context context){
        documentRootDir = new File(context.getFilesDir(), "docs");
        if(!documentRootDir.exists())
            documentRootDir.mkdirs();
        documentActiveDir = new File(documentRootDir,"active");
        documentDoneDir = new File(documentRootDir,"done");
        if(!documentDoneDir.exists())
            documentDoneDir.mkdirs();
        if(!documentActiveDir.exists())
            documentActiveDir.mkdirs();
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    }

    public static class DocumentInfo{
        public String title;
        public String fileName;
        public Date lastModified;
        public boolean isDone;
    }

    public static class DocumentContent{
        public String filePath;
        public String title;
        public String content;
    }

    public static List<DocumentInfo> listDocuments(){
        return listDocuments(false);
    }

    /**
     * Only names ending in ".txt", in any letter case, are listed, so ".tmp" files left by saving
     * or restoring are skipped. A file that fails to read is logged and left out. isDone comes
     * from the folder, not from the file.
     */
    public static List<DocumentInfo> listDocuments(boolean listDone){
        File root = listDone ? documentDoneDir : documentActiveDir;
        List<DocumentInfo> list = new ArrayList<>();
        for(File qFile: root.listFiles((dir, name) -> {
            return name.toLowerCase().endsWith(".txt");
        })){
            try {
                DocumentInfo info = readDocumentInfo(qFile);
                info.isDone = listDone;
                list.add(info);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, DocumentManager::documemtSortingMethod);
        return list;
    }

    /**
     * Sorts in descending order of time. For example, d1 at 1000 and d2 at 2000 returns 1, which
     * puts d2 first, so the newest note leads the list.
     */
    private static int documemtSortingMethod(DocumentInfo d1, DocumentInfo d2){
        if(d2.lastModified.getTime() > d1.lastModified.getTime()) return 1;
        if(d2.lastModified.getTime() < d1.lastModified.getTime()) return -1;
        return 0;
    }

    /**
     * The title is the first line, so an empty file gives a null title. The date is the
     * filesystem's modification time.
     */
    private static DocumentInfo readDocumentInfo(File file) throws IOException {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))){
            DocumentInfo qi = new DocumentInfo();
            qi.lastModified = new Date(file.lastModified());
            qi.title = br.readLine();
            qi.fileName = file.getName();
            return qi;
        }
    }

    public static DocumentInfo createNewDocument(){
        DocumentInfo info = new DocumentInfo();
        // The name is a random UUID with its dashes removed (32 hex characters) plus ".txt". No
        // file is created here.
        info.fileName = UUID.randomUUID().toString().replace("-","")+".txt";
        info.isDone = false;
        info.lastModified = new Date();
        info.title =  "无标题 - "+ DocumentManager.dateFormat.format(info.lastModified);
        return info;
    }



    /**
     * Does nothing for a note already marked done. info is not changed, so callers reload the list
     * to see the new state.
     */
    public static void moveDocumentToDone(DocumentInfo info){
        if(!info.isDone) {
            File file1 = new File(documentActiveDir, info.fileName);
            File file2 = new File(documentDoneDir, info.fileName);
            file1.renameTo(file2);
        }
    }

    public static void deleteDocument(DocumentInfo info){
        new File(info.isDone?documentDoneDir:documentActiveDir, info.fileName).delete();
    }

    public static void moveDocumentToActive(DocumentInfo info){
        if(info.isDone) {
            File file1 = new File(documentDoneDir, info.fileName);
            File file2 = new File(documentActiveDir, info.fileName);
            file1.renameTo(file2);
        }
    }

    /**
     * A file that does not exist yet yields an empty body with the title from info, which is how a
     * new note opens.
     */
    public static DocumentContent getDocumentContent(DocumentInfo info) throws IOException {
        File file = new File(info.isDone?documentDoneDir:documentActiveDir, info.fileName);
        DocumentContent content = new DocumentContent();
        content.filePath = file.getAbsolutePath();
        content.title = info.title;
        content.content = "";
        if(file.exists()){
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))){
                StringBuilder s = new StringBuilder();
                // Lines are joined with "\n" and the final one is removed. For example,
                // "T\na\nb\n" gives the body "a\nb".
                br.readLine();//skip title
                String l;
                while((l = br.readLine())!=null){
                    s.append(l);
                    s.append("\n");
                }
                if(s.length()>0)
                    s.deleteCharAt(s.length()-1);//remove last '\n'
                content.content = s.toString();
            }
        }
        return content;
    }

    /**
     * Writes the title line and then the body to path + ".tmp", then replaces the target by delete
     * and rename. println adds a line end after the body, which getDocumentContent strips again,
     * so a body "a\nb" reads back as "a\nb".
     */
    public static void saveDocumentContent(DocumentContent content) throws IOException {
        File file = new File(content.filePath + ".tmp");
        File file2 = new File(content.filePath);
        if(file.exists())
            file.delete();
        file.createNewFile();
        try(PrintStream fs = new PrintStream(file)){

            fs.println(content.title);
            fs.println(content.content);

        }
        if(file2.exists())
            file2.delete();
        file.renameTo(file2);
    }

    public static String backupAll(Context context) throws IOException {
        File cacheDir = new File(context.getCacheDir(), "share");
        if(!cacheDir.exists()) cacheDir.mkdirs();
        File backupFile = new File(cacheDir, "mindnote_backup.zip");
        if(backupFile.exists())
            backupFile.delete();

        try(ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(backupFile), StandardCharsets.UTF_8)){
            zipDirectory(zs, DocumentManager.documentActiveDir);
            zipDirectory(zs, DocumentManager.documentDoneDir);
            zs.finish();
        }

        return backupFile.getAbsolutePath();
    }

    /**
     * Each entry name is resolved under the root, so "active/x.txt" lands back in the active
     * folder. Matching files are replaced and files not in the zip are left alone. Closing the
     * ZipInputStream also closes fs.
     */
    public static void restoreFile(Context context, InputStream fs) throws IOException {
        ZipEntry e;
        try(ZipInputStream zs = new ZipInputStream(fs)) {
            while((e = zs.getNextEntry())!=null){
                File tmp = new File(documentRootDir, e.getName()+".tmp");
                File opt = new File(documentRootDir, e.getName());
                // skip entries that would be written outside the document directory
                if(!opt.getCanonicalPath().startsWith(documentRootDir.getCanonicalPath() + File.separator)){
                    continue;
                }
                // Data goes to a temporary file first and is renamed into place only after the
                // entry has been read to its end.
                try(FileOutputStream of = new FileOutputStream(tmp)){
                    byte[] buf=new byte[2048];
                    int len=0;
                    while ((len=zs.read(buf))>0){
                        of.write(buf, 0, len);
                    }
                }
                if(opt.exists())
                    opt.delete();
                tmp.renameTo(opt);
            }
        }
    }

    private static void zipDirectory(ZipOutputStream zs, File dir) throws IOException {
        String dirname = dir.getName();
        if(dirname.endsWith("/")||dirname.endsWith("\\"))dirname = dirname.substring(0, dirname.length()-1);
        dirname+="/";
        // Every file in the folder is added, not only .txt files.
        for (File file: dir.listFiles()){
            try(FileInputStream fi = new FileInputStream(file)){
                ZipEntry ze = new ZipEntry(dirname+file.getName());
                zs.putNextEntry(ze);
                byte[] buf = new byte[2048];
                int len = 0;
                while ((len = fi.read(buf))>0){
                    zs.write(buf, 0, len);
                }
                zs.closeEntry();
                zs.flush();
            }
        }
    }
}
