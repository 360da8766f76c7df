/*
 * Serves files and directory listings from the server's document root as HTTP/1.0 responses.
 * handle maps the request path under the root and answers 403 for anything whose canonical path
 * lies outside it. It swaps a directory for its index.html when one exists, then has sendHeaders
 * write the status and headers and, for an existing target, sendFile write the body. A directory
 * without an index gets an HTML listing. The root and log level are copied from HttpServer statics
 * when the handler is built.
 */
package com.solrator.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Handles file retrieval
 */
final class FileRequestHandler implements HttpConstants {
    // The connection to the client
    private HttpConnection2 connection = null;
    // The directory relative to which files are served
    private File documentRoot;
    // The logging level
    private int logLevel;

    // Constructor
    FileRequestHandler(HttpConnection2 connection) {
        // Record connection
        this.connection = connection;

        // Set the document root from the server
        documentRoot = HttpServer.rootFolder;

        // Get the logging level from the server
        logLevel = HttpServer.messageTrace;
    }

    // Handle the file request
    void handle(String filePath, PrintStream pStream, String connectionHeader) throws IOException {
        // Request paths use '/', so they are converted to the platform separator before File
        // resolves them; on Windows "/docs/a.txt" becomes "\docs\a.txt".
        String path = filePath.replace('/', File.separatorChar);
        File file;

        // A bare separator means the root itself. A leading separator is stripped so the rest
        // resolves under the root rather than as an absolute path of its own.
        if (path.equals(File.separator))
            file = this.documentRoot;
        else if (path.startsWith(File.separator))
            file = new File(this.documentRoot, path.substring(1));
        else
            file = new File(this.documentRoot, path);

        // see if access to the requested document is permitted
        try {
            Thread.yield();
            // The file is built from documentRoot, so it is absolute only when the root is. The
            // canonical check turns away ".." escapes; for example "/../etc" resolves above the
            // root and fails the prefix test.
            if (file.isAbsolute() && isInsideDocumentRoot(file)) {
                if (file.isDirectory()) {
                    // is there an index.html ?
                    File index = new File(file, "index.html");
                    // Without an index.html the directory itself goes on and is later rendered as
                    // a listing.
                    if (index.exists())
                        file = index;
                }
                Thread.yield();
                // For a missing file sendHeaders writes the 404 status and headers and returns
                // false, so control falls through to sendNotFound, which adds the body.
                if (sendHeaders(file, pStream, connectionHeader)) {
                    sendFile(file, pStream);
                    return;
                }
            } else {
                // Blocked requests are logged whatever the log level, unlike the per-request log
                // in sendHeaders.
                HttpServer.log("Responded to " + connection.getSocket().getInetAddress().getHostAddress() +
                               " at \"" + new Date() + "\" (" + connectionHeader + ") " +
                               " ==> BLOCKED attempt to access \"" + file.getCanonicalPath() + "\" -->" +
                               403);
                sendForbidden(pStream);
                pStream.flush();
                return;
            }
        } catch (IOException e) {
            throw e;
        }

        sendNotFound(pStream);
    }

    // True if the file is the document root or lies below it
    private boolean isInsideDocumentRoot(File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so the comparison sees where the
        // file really lives.
        String canonicalPath = file.getCanonicalPath();
        String rootPath = documentRoot.getCanonicalPath();
        // Requiring a trailing separator stops a sibling such as "/srv/www2" from matching the
        // root "/srv/www". A root that already ends in one, such as a filesystem root, is used as
        // it is.
        return canonicalPath.equals(rootPath)
                || canonicalPath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
    }

    // Print the appropriate header
    private void sendForbidden(PrintStream pStream) throws IOException {
        pStream.print("HTTP/1.0 403 fordidden");
        connection.writeHeaders(pStream);
        pStream.write(HttpConnection2.CRLF);
    }

    // Print the appropriate headers
    private boolean sendHeaders(File file,
                                PrintStream pStream,
                                String connectionHeader) throws IOException {
        int code = 0;
        boolean fileExists = false;

        if (!file.exists()) {
            fileExists = false;
            code = 404;
            pStream.print("HTTP/1.0 404 not found");
        } else {
            fileExists = true;
            code = 200;
            pStream.print("HTTP/1.0 200 OK");
        }

        if (logLevel > 1)
            HttpServer.log("Responded to " + connection.getSocket().getInetAddress().getHostAddress() +
                           " at \"" + new Date() + "\" (" + connectionHeader + ") " +
                           " ==> sent " + file.getCanonicalPath() + " -->" + code);

        connection.writeHeaders(pStream);
        // For a missing file the header block is left open here; sendNotFound writes the blank
        // line and body.
        if (!fileExists)
            return fileExists;

        if (!file.isDirectory()) {
            pStream.print("Content-length: " + file.length());
            pStream.write(HttpConnection2.CRLF);

            pStream.print("Last Modified: " + new Date(file.lastModified()));
            pStream.write(HttpConnection2.CRLF);

            String name = file.getName();
            // ind > 0 leaves out names with no dot and names whose only dot is first, such as
            // ".profile". For "Report.PDF" the lookup key is ".pdf".
            int ind = name.lastIndexOf('.');
            String ct = null;
            if (ind > 0)
                ct = (String) HttpServer.mimeTypes.get(name.substring(ind).toLowerCase());
            // Extensions missing from HttpServer.mimeTypes fall back to this placeholder type.
            if (ct == null)
                ct = "unknown/unknown";
            pStream.print("Content-type: " + ct);
            pStream.write(HttpConnection2.CRLF);
        } else {
            // A directory is rendered as an HTML listing, whose length isn't known yet, so no
            // Content-length is sent.
            pStream.print("Content-type: text/html");
            pStream.write(HttpConnection2.CRLF);
        }

        return fileExists;
    }

    // Print 404 not found
    private void sendNotFound(PrintStream pStream) throws IOException {
        // This leading CRLF closes the header block that sendHeaders left open.
        pStream.write(HttpConnection2.CRLF);
        pStream.println("Not Found\n\n" +
                        "The requested resource was not found.\n");
    }

    // Print file contents
    private void sendFile(File file, PrintStream pStream) throws IOException {
        // This CRLF ends the headers, and the body follows it.
        pStream.write(HttpConnection2.CRLF);

        if (file.isDirectory()) {
            sendDirectoryListing(file, pStream);
            return;
        }

        FileInputStream inputStream = new FileInputStream(file.getCanonicalPath());
        try {
            int numBytes = 0;
            // Copies through the connection's buffer until read returns -1 at end of file. An
            // error partway through is swallowed, so the body simply ends early.
            while ((numBytes = inputStream.read(connection.buffer)) > 0)
                pStream.write(connection.buffer, 0, numBytes);
        } catch (Exception e) {}

        inputStream.close();
    }

    // Print directory listing
    private void sendDirectoryListing(File file, PrintStream pStream) throws IOException {
        // Cutting off the root's canonical path gives the path relative to the root. With root
        // "/srv/www", the directory "/srv/www/docs" gives "/docs" and then "docs", while the root
        // itself gives "" and is titled "Home".
        String filePath = file.getCanonicalPath().substring(documentRoot.getCanonicalPath().length());
        String fileName;
        if (filePath.length() > 0)
            fileName = filePath.substring(1); // strip the leading '/'
        else
            fileName = "Home";

        pStream.println("<HTML>");
        pStream.println("<HEAD><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        pStream.println("<TITLE>Index of " + fileName + "</TITLE></HEAD>");
        pStream.println("<BODY text=\"#FFFF00\" bgcolor=\"#006600\" link=\"#FFCC00\" vlink=\"#80FF80\" alink=\"#00FF40\">");
        pStream.println("<H1>Index of " + fileName + "</H1>");
        pStream.println("<HR>");
        pStream.println("<A HREF=\"../\"><I><B>Up to Parent Directory</B></I></A><BR>\n");

        File currentFile = null;
        // list() can return null, for example for an unreadable directory, and the inner loop's
        // null check treats that as empty.
        String[] filesList = file.list();

        // first pass lists directories, second pass lists files
        for (int i = 0; i < 2; i++) {
            // Within each pass, entries appear in whatever order list() returns them.
            for (int j = 0; (filesList != null) && (j < filesList.length); j++) {
                currentFile = new File(file, filesList[j]);

                if (currentFile.isDirectory()) {
                    if (i==0)
                        pStream.println("<I><A HREF=\"" + filesList[j] + "/\">" + filesList[j] + "/</A></I><BR>");
                } else if (i==1) {
                    pStream.println("<A HREF=\"" + filesList[j] + "\">" + filesList[j] + "</A>" +
                                    "                 (" + currentFile.length() + " bytes)<BR>");
                }
            }

            if (i==0)
                pStream.println("<BR>");
        }

        pStream.println("<HR>");
        pStream.println(new Date().toString());
        pStream.println("</BODY></HTML>");
    }
}
