/*
 * Shows the transactions of a set of cans between two dates, fetched in one request and then
 * revealed ten rows at a time as the list scrolls, and offers the same period as a PDF to share.
 * newInstance packs the cans and dates into arguments, onCreate reads them back, and onCreateView
 * builds the list and starts loadRecords. loadRecords fills originTransactions with every record
 * and transactions with the first block, and the scroll listener copies later blocks across. The
 * download button either re-shares downloadedFile or runs downloadTransactions, which saves the
 * body through saveFileToInternal before sharing. Picking new dates goes through
 * SelectDatesFragment, and onActivityResult clears both lists and downloadedFile before loading
 * again.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.Transaction;
import com.quamera.vcc.model.TransactionMultiVehRequest;
import com.quamera.vcc.model.TransactionRecordResponse;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.DividerItemDecoration;
import com.quamera.vcc.utils.EndlessRecyclerViewScrollListener;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.viewadapter.TransactionAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchTransactionFragment extends MyFragment implements View.OnClickListener {
    /**
     * Caps scroll paging: once ten blocks are shown, the computed page is 10, which exceeds
     * MAX_TIMES - 1, so at most 100 rows ever reach the list.
     */
    private static final int MAX_TIMES = 10;
    public static final String ARG_FROM_DATE = "com.quamera.vcc.args.ARG_FROM_DATE";
    public static final String ARG_TO_DATE = "com.quamera.vcc.args.ARG_TO_DATE";
    /**
     * Set as the target request code on SelectDatesFragment and matched again in onActivityResult.
     */
    public static final int DATE_SELECTION_REQUEST_CODE = 1212;
    /**
     * Block size for the first fill in onNext and for each later scroll step.
     */
    private static final int NUMBER_RECORDS = 10;
    /**
     * The {ddMMMyy} token is replaced with the current date in saveFileToInternal, so downloads on
     * the same day share one name.
     */
    private static final String FILE_NAME_PATTERN = "vCashCard_{ddMMMyy}.pdf";
    private static final String ARG_CANS = "com.quamera.vcc.args.ARG_CANS";

    private String fromDate;
    private String toDate;
    private String[] cans;
    private MyService service;             /* Defines the retrofit methods */
    private String token;
    private CustomProgressBar pd;   /* Defines loading dialog box */
    private Dialog dialog;

    private List<Transaction> transactions;         /* Contains the result of multi vehicle transactions record for being displayed */
    private List<Transaction> originTransactions;   /* Contains all the result of multi vehicle transactions record */
    private TransactionAdapter adapter;             /* Defines customize adapter for recycle view*/

    /**
     * Count reported by the server, not the list size; it gates the download button (more than 100
     * is refused).
     */
    private int totalRecords;
    /**
     * Reset to null by loadRecords and onActivityResult, so after a reload or a date change the
     * next tap downloads again.
     */
    private File downloadedFile;                    /* Contains the chosen file to be shared (only contains one record).*/

    private ImageView btnDownload;

    /**
     * Arguments set here are the only source of cans and dates, read back in onCreate.
     */
    public static SearchTransactionFragment newInstance(String[] cans, String fromDate, String toDate) {
        SearchTransactionFragment fragment = new SearchTransactionFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_CANS, cans);
        args.putString(ARG_FROM_DATE, fromDate);
        args.putString(ARG_TO_DATE, toDate);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchTransactionFragment() {
        downloadedFile = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, cans and both dates stay null. A missing date key yields an empty
        // string instead.
        if (getArguments() != null) {
            cans = getArguments().getStringArray(ARG_CANS);
            fromDate = getArguments().getString(ARG_FROM_DATE, "");
            toDate = getArguments().getString(ARG_TO_DATE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_tnx, container, false);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.lst_tnx);
        btnDownload = (ImageView) view.findViewById(R.id.btn_download);

        // A new service and the current token are taken on every view creation and used by both
        // network calls.
        service = ServiceGenerator.createService(MyService.class);
        // The cast requires the hosting activity to be MainActivity with a logged-in user.
        token = ((MainActivity) getActivity()).loggedUser.getToken();

        originTransactions = new ArrayList<>();
        transactions = new ArrayList<>();
        // The adapter holds the transactions list itself, so changes to that list only show after
        // a notify call.
        adapter = new TransactionAdapter(getActivity(), transactions);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
        rv.addItemDecoration(new DividerItemDecoration(getActivity()));
        rv.setAdapter(adapter);

        // Without a network only the dialog is shown; the list stays empty until new dates are
        // chosen.
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            loadRecords();
        } else {
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, null);
            dialog.show();
        }

        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The placeholder row of the empty list counts as a page for the listener, so the
                // next block is taken from the rows already shown.
                page = (transactions.size() + NUMBER_RECORDS - 1) / NUMBER_RECORDS;
                // The page number comes from the rows already shown, rounded up. For example, with
                // 20 rows the page is (20+9)/10 = 2, so rows 20 to 29 are copied. With 45 rows the
                // page is 5 and 45 > 50 fails, so nothing is added. With 100 rows the page is 10,
                // so the toast appears.
                if (page > MAX_TIMES - 1) {
                    Toast.makeText(getActivity(), R.string.to_view_more_narrow_search_criteria, Toast.LENGTH_LONG).show();
                } else if (originTransactions.size() > page * NUMBER_RECORDS) {
                    // The end index is clamped to the list size. With 45 records and page 4 it
                    // takes subList(40, 45).
                    List<Transaction> subItems = originTransactions.subList(page * NUMBER_RECORDS,
                            originTransactions.size() > (page + 1) * NUMBER_RECORDS ? (page + 1) * NUMBER_RECORDS : originTransactions.size());
                    transactions.addAll(subItems);
                    // notify adapter
                    adapter.notifyDataSetChanged();
                }
            }
        });

        view.findViewById(R.id.btn_select_date).setOnClickListener(this);
        btnDownload.setOnClickListener(this);

        return view;
    }

    /**
     * Starts async task to get the transactions
     * for the cans list
     */
    @SuppressWarnings("unchecked")
    private void loadRecords() {
        // Each call creates its own progress dialog, and pd is overwritten, so the callbacks
        // dismiss the most recent one.
        pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // Cleared at the start so a PDF of earlier results is never re-shared for this search.
        downloadedFile = null;
        TransactionMultiVehRequest request = new TransactionMultiVehRequest(token, cans, fromDate, toDate);
        // The request runs on a new thread and its callbacks on the main thread. The subscription
        // is kept in the inherited subscriptions collection.
        subscriptions.add(service.getTransactionsMultiVeh(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TransactionRecordResponse>() {
                    @Override
                    public void onCompleted() {
                        // Rows added in onNext become visible only here, since onNext does not
                        // notify the adapter.
                        pd.dismiss();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        // The download button is hidden whenever loading fails, so no statement
                        // can be requested for a failed search.
                        btnDownload.setVisibility(View.GONE);

                        // Connection, timeout and unknown-host failures get a fixed message. Any
                        // other error shows its own exception message.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(SearchTransactionFragment.this.getActivity(), R.string.cannot_connect_server,
                                    R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(SearchTransactionFragment.this.getActivity(), e.getMessage(),
                                    R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(TransactionRecordResponse transactionResponse) {
                        final int respCode = transactionResponse.getResponseCode();
                        // Only response code 0 counts as success. Any other code hides the
                        // download button and shows the matching message.
                        if (respCode == 0) {
                            totalRecords = transactionResponse.getTotalRecords();
                            // A zero or negative total hides the download button even though the
                            // call succeeded.
                            if (totalRecords > 0) {
                                originTransactions.addAll(transactionResponse.getTransactions());
                                // Only the first NUMBER_RECORDS rows go to the visible list; the
                                // rest wait in originTransactions for scrolling.
                                if (originTransactions.size() > NUMBER_RECORDS) {
                                    transactions.addAll(originTransactions.subList(0, NUMBER_RECORDS));
                                } else {
                                    transactions.addAll(originTransactions);
                                }
                                btnDownload.setVisibility(View.VISIBLE);
                            } else {
                                btnDownload.setVisibility(View.GONE);
                            }
                        } else {
                            btnDownload.setVisibility(View.GONE);
                            String msg = GeneralUtils.getErrorMessage(SearchTransactionFragment.this.getActivity(), transactionResponse.getResponseCode());
                            dialog = new AlertPopUpDialog(SearchTransactionFragment.this.getActivity(), msg,
                                    R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // These response codes send the user back to the login screen
                                            if (respCode == 7004 || respCode == 7005) {
                                                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        }
                                    }, null);
                            dialog.show();
                        }
                    }
                }));
    }

    /**
     * Download transactions and open share dialog
     * if download success
     */
    @SuppressWarnings("unchecked")
    private void downloadTransactions() {
        pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // Both dates are stored with a time part, and the download call takes only the day. The
        // conversion drops the time.
        String fromDateDownload = GeneralUtils.convertDate(fromDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        String toDateDownload = GeneralUtils.convertDate(toDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        // Sends the number of cans and the cans joined with "-", e.g. {"A","B"} becomes 2 and
        // "A-B".
        subscriptions.add(service.downloadTransactions(token, cans.length, TextUtils.join("-", cans), fromDateDownload, toDateDownload)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResponseBody>>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        pd.dismiss();
                        e.printStackTrace();
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(SearchTransactionFragment.this.getActivity(), R.string.cannot_connect_server, R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(SearchTransactionFragment.this.getActivity(), e.getMessage(),
                                    R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        // A non-2xx response shows its HTTP status message as a toast and saves
                        // nothing.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            // Kept in the field so later taps on the download button share this
                            // file without downloading again.
                            downloadedFile = saveFileToInternal(body);
                            if (downloadedFile != null) {
                                // Share it
                                Intent share = new Intent(Intent.ACTION_SEND);
                                // Grants the receiving app read access to the content URI, since
                                // the file lives in private app storage.
                                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.setType("application/pdf");
                                // The authority and the file's folder have to match the app's
                                // FileProvider setup, or getUriForFile throws.
                                Uri asUri = FileProvider.getUriForFile(getActivity(), "com.quamera.vcc.fileprovider", downloadedFile);
                                share.putExtra(Intent.EXTRA_STREAM, asUri);
                                share.putExtra(Intent.EXTRA_SUBJECT, "Sharing file");
                                startActivity(Intent.createChooser(share, "Share file"));
                            } else {
                                Toast.makeText(getActivity(), "Cannot save file!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), response.message(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    /**
     * Saves response from retrofit to pdf file
     *
     * @param body Response from retrofit
     * @return The saved file object or null if exception occurred
     */
    private File saveFileToInternal(ResponseBody body) {
        // Store file, set file name, location.
        String timeStamp = new SimpleDateFormat("ddMMMyy",
                Locale.getDefault()).format(Calendar.getInstance().getTime());

        // Only the day, the abbreviated month in the default locale and the two-digit year change
        // the name.
        String fileName = FILE_NAME_PATTERN.replace("{ddMMMyy}", timeStamp);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Files go under the app's private files directory, in a downloaded/pdf subfolder.
        File pdfFile = new File(getActivity().getFilesDir(), "downloaded/pdf");
        if (!pdfFile.exists()) {
            // The folder is created on first use. Otherwise every file already in it is deleted so
            // it holds only the new PDF.
            pdfFile.mkdirs();
        } else if (pdfFile.isDirectory() && pdfFile.listFiles() != null){
            // If downloading folder contains any file --> remove them to
            // ensure the file to be shared will be the downloaded file
            File[] pdfFiles = pdfFile.listFiles();
            for (File tmp : pdfFiles) {
                tmp.delete();
            }
        }
        // From here pdfFile names the target file, not the folder.
        pdfFile = new File(pdfFile, fileName);
        try {
            // The body is streamed in 4096-byte chunks rather than loaded whole. read returns -1
            // at the end of the stream.
            byte[] fileReader = new byte[4096];
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(pdfFile);

            while (true) {
                int read = inputStream.read(fileReader);
                if (read == -1) {
                    break;
                }
                outputStream.write(fileReader, 0, read);
            }
            outputStream.flush();
        } catch (IOException e) {
            // Returning null makes the caller show the "Cannot save file!" toast instead of
            // sharing.
            pdfFile = null;
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try block, so a failure closing one still lets the
            // other close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return pdfFile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_date:
                // The date picker is added over main_container and put on the back stack, so Back
                // returns here.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                SelectDatesFragment selectDatesFragment = new SelectDatesFragment();
                // The request code ties the picker's result to the check in onActivityResult.
                selectDatesFragment.setTargetFragment(this, DATE_SELECTION_REQUEST_CODE);
                ft.add(R.id.main_container, selectDatesFragment, SelectDatesFragment.class.getSimpleName());
                ft.addToBackStack(SelectDatesFragment.class.getSimpleName());
                ft.commit();
                break;
            case R.id.btn_download:
                // If there is a downloaded file --> reuse it, don't downloading again
                if (downloadedFile != null) {
                    // Sharing file
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(getActivity(), "com.quamera.vcc.fileprovider", downloadedFile));
                    share.putExtra(Intent.EXTRA_SUBJECT, "Sharing file");
                    startActivity(Intent.createChooser(share, "Share file"));
                } else if (totalRecords <= 100) {
                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                        downloadTransactions();
                    } else {
                        Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_download_transactions,
                            R.string.ok, R.string.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                    dialog.show();
                }

                break;
        }
    }

    // This method says what to do when returning from the date selection screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions must hold. A cancelled picker leaves the current dates and results
        // untouched.
        if (requestCode == DATE_SELECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The new dates replace the ones from the arguments and are used by both loadRecords
            // and downloadTransactions.
            fromDate = data.getStringExtra(ARG_FROM_DATE);
            toDate = data.getStringExtra(ARG_TO_DATE);

            // The old results and statement are cleared before reloading because onNext appends
            // to both lists.
            originTransactions.clear();
            transactions.clear();
            adapter.notifyDataSetChanged();
            // Forces a fresh PDF for the new range on the next download tap.
            downloadedFile = null;

            // Without a network the cleared list stays empty and only the dialog appears.
            if (GeneralUtils.isNetworkAvailable(getActivity())) {
                loadRecords();
            } else {
                dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, null);
                dialog.show();
            }
        }
    }
}
