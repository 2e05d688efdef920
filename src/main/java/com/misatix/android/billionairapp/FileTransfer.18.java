package com.misatix.android.billionairapp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileTransfer {

    public static double mAvailable, mQuota;
    public static boolean mQuotaReceived;

    private int mSelectedProfile = -1, mStatusCode = 0;
    private String mUsername = "", mPassword = "", mHostname = "", mHostWithPath = "", mServerPath = "", mSftpPath = "";
    private int mPort = -1;

    private boolean Sftp_RenameFile(final String oldFilename, final String newFilename) {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        boolean result;
        int index = 0;
        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(mPassword);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;
            String fullPath = Sftp_GetFullpath(sftp);
            do {
                String oldCompletePath;
                String newCompletePath;
                if (index > 0) {
                    oldCompletePath = fullPath + "/" + oldFilename + "_" + index;
                    newCompletePath = fullPath + "/" + newFilename + "_" + index;
                } else {
                    oldCompletePath = fullPath + "/" + oldFilename;
                    newCompletePath = fullPath + "/" + newFilename;
                }

                try {
                    mStatusCode = 204;
                    sftp.rename(oldCompletePath, newCompletePath);
                } catch (SftpException e) {
                    if (e.toString().contains("No such file")) {
                        mStatusCode = 404;
                    } else {
                        mStatusCode = 600;
                        ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), mStatusCode, e.toString());
                        e.printStackTrace();
                    }
                }

                if (mStatusCode == 204) {
                    //renamed, so go on with the next numbered part
                    index++;
                    result = true;
                } else {
                    result = false;
                }

            } while (result);
        } catch (JSchException e) {
            if (e.toString().contains("UnknownHostException")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
            } else if (e.toString().contains("Auth fail")) {
                mStatusCode = 401;
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
            } else {
                if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                        || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                }
                e.printStackTrace();
            }
        } catch (SftpException e) {
            if (e.toString().contains("refused") || e.toString().contains("timed out")
                    || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                    || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            } else {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
            }
            e.printStackTrace();
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return index > 0;
    }

    private String Sftp_GetFullpath(ChannelSftp channelSftp) throws SftpException {
        mSftpPath = mSftpPath.replace("\\", "/");
        if (!mSftpPath.startsWith("/")) {
            mSftpPath = channelSftp.getHome() + "/" + mSftpPath;
        }
        return mSftpPath + "/" + getCloudFolderName();
    }

    private static void Sftp_DeleteRecursiveDirectory(ChannelSftp sftp, String fullPath) throws SftpException {
        SftpATTRS attrs = sftp.stat(fullPath);

        if (attrs.isDir()) {
            sftp.cd(fullPath);
            for (Object o : sftp.ls(".")) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                String filename = entry.getFilename();
                if (!filename.equals(".") && !filename.equals("..")) {
                    Sftp_DeleteRecursiveDirectory(sftp, filename);
                }
            }
            sftp.cd("..");
            sftp.rmdir(fullPath);
        } else {
            sftp.rm(fullPath);
        }
    }

    private boolean Sftp_ClearCloud() {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        boolean result = false;
        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(mPassword);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;

            String fullPath = Sftp_GetFullpath(sftp);
            Sftp_DeleteRecursiveDirectory(sftp, fullPath);
            result = true;
            sftp.exit();
        } catch (JSchException e) {
            if (e.toString().contains("UnknownHostException")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
            } else if (e.toString().contains("Auth fail")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
            } else {
                if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                        || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                    e.printStackTrace();
                }
            }
        } catch (SftpException e) {
            if (e.toString().contains("No such file")) {
                mStatusCode = 404;
            } else if (e.toString().contains("refused") || e.toString().contains("timed out")
                    || e.toString().contains("unreachable") || e.toString().contains("Connection reset")
                    || e.toString().contains("connection abort") || e.toString().contains("connection is closed")) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
            } else {
                ToastActivity.ShowToast(App.getContext().getString(R.string.error), 600, e.toString());
                e.printStackTrace();
            }
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return result;
    }

    private boolean Sftp_GetQuotaInfo() {
        if (mUsername.length() == 0 || mPassword.length() == 0) {
            mUsername = FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile);
            mPassword = FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile);

            if (mUsername.length() == 0 || mPassword.length() == 0) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 0, null);
                return false;
            }
        }

        if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
            mSftpPath = FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile);
            mPort = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);

            if (mHostname.length() == 0 || mSftpPath.length() == 0 || mPort == -1) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
                return false;
            }
        }

        Session session = null;
        Channel channel = null;

        try {
            JSch jsch = new JSch();
            session = jsch.getSession(mUsername, mHostname, mPort);
            session.setPassword(mPassword);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand("df -k " + mSftpPath);
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err);

            InputStream in = channel.getInputStream();
            channel.connect();

            StringBuilder stringBuilder = new StringBuilder();
            byte[] tmp = new byte[1024];
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0) break;
                    stringBuilder.append(new String(tmp, 0, i));
                }
                if (channel.isClosed()) {

                    if (in.available() > 0) {
                        continue;
                    }

                    int exitStatus = channel.getExitStatus();

                    //response from server to get the free disk space
                    String reply = stringBuilder.toString();

                    if (reply.length() > 0 && exitStatus == 0) {
                        String[] replyLines = reply.split("\n");
                        if (replyLines.length >= 2) {
                            String[] stringArray = replyLines[1].split(" ");

                            int posAvailable = 0;
                            int posUsed = 0;
                            int posQuota = 0;

                            for (int i = 0; i < stringArray.length; i++) {
                                if (stringArray[i] == null || stringArray[i].length() == 0
                                        || !stringArray[i].matches("\\d+")) {
                                    continue;
                                }
                                if (posQuota == 0) {
                                    posQuota = i;
                                } else if (posUsed == 0) {
                                    posUsed = i;
                                } else {
                                    posAvailable = i;
                                    break;
                                }
                            }
                            if (posQuota != 0 && posUsed != 0 && posAvailable != 0) {
                                double quota = Double.parseDouble(stringArray[posQuota]); //in k-bytes
                                double used = Double.parseDouble(stringArray[posUsed]); //in k-bytes
                                double available = Double.parseDouble(stringArray[posAvailable]); //in k-bytes
                                if ((used + available) <= quota) {
                                    mQuota = quota / 1048576d; //in Gbyte
                                    mAvailable = available / 1048576d; //in Gbyte
                                    mQuotaReceived = true;
                                }
                            }
                        }
                    }
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            }
        } catch (IOException e) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, null);
        } catch (JSchException e) {
            if (e.toString().contains("Auth fail")) {
                mStatusCode = 401;
                ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), 401, null);
            } else {
                if (e.toString().contains("UnknownHostException")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 601, null);
                } else if (e.toString().contains("refused") || e.toString().contains("timed out")
                        || e.toString().contains("unreachable") || e.toString().contains("Connection reset")) {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 0, e.toString());
                } else {
                    ToastActivity.ShowToast(App.getContext().getString(R.string.error), 602, e.toString());
                }
                e.printStackTrace();
            }
        }

        if (channel != null) {
            channel.disconnect();
        }

        if (session != null) {
            session.disconnect();
        }

        return mQuotaReceived;
    }

    private boolean Nextcloud_GetHostname() {
        if (mHostname.length() == 0) {
            mHostname = FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile);
        }
        if (mHostname.startsWith("https://")) {
            mHostname = mHostname.replace("https://", "");
        }
        int posSlash = mHostname.indexOf('/');
        if (posSlash != -1) {
            mHostWithPath = mHostname;
            if (mHostWithPath.endsWith("/")) {
                mHostWithPath = mHostWithPath.substring(0, mHostWithPath.length() - 1);
            }
            mServerPath = mHostname.substring(posSlash);
            mHostname = mHostname.substring(0, posSlash);
        } else {
            mHostWithPath = mHostname + "/remote.php/dav/files/" + mUsername;
            mServerPath = "/remote.php/dav/files/" + mUsername;
        }

        if (mHostname.length() == 0) {
            ToastActivity.ShowToast(App.getContext().getString(R.string.checkSettings), 0, null);
            return false;
        }

        return true;
    }

}
