/*
 * Shows a list of transactions, or a single empty-state row when the list is empty. For an empty
 * list getItemCount reports one item and getItemViewType marks it VIEW_TYPE_EMPTY, so
 * onCreateViewHolder inflates the empty layout and onBindViewHolder leaves it untouched. For real
 * rows the statement flag picks the icon, label, colour and the source of the time, while location
 * and amount are set for every row.
 */
package com.quamera.vcc.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.model.Transaction;
import com.quamera.vcc.utils.GeneralUtils;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionVH> {

	/**
	 * The view type is decided for the whole list at once: every position is empty when there are
	 * no transactions, and normal otherwise.
	 */
	private static final int VIEW_TYPE_EMPTY = 0;
	private static final int VIEW_TYPE_NORMAL = 1;
	private Context context;
	private List<Transaction> transactions;

	public TransactionAdapter(Context context, List<Transaction> transactions) {
		this.context = context;
		this.transactions = transactions;
	}

	@Override
	public TransactionVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		if (viewType == VIEW_TYPE_NORMAL) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_row_item, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_row_empty_item, parent, false);
		}
		return new TransactionVH(view);
	}

	@Override
	public void onBindViewHolder(TransactionVH vh, int position) {
		if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
			Transaction transaction = transactions.get(position);
			// a recycled holder may have had the vehicle number hidden
			vh.txtVehicleNo.setVisibility(View.VISIBLE);
			// ERP
			if (transaction.getStatementFlag() == 0) {
				// Only flag 0 takes its time from getTransactionTime; flags 1, 2 and 4 use
				// getStatementDate, and all are read as yyyyMMdd-HHmmss.
				vh.imgSrvType.setImageResource(R.drawable.ic_erp);
				vh.txtSrvType.setText(R.string.erp);
				vh.txtVehicleNo.setText(transaction.getVehicleNo());
				vh.txtSymbol.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtAmount.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtTime.setText(GeneralUtils.convertDate(transaction.getTransactionTime(), "yyyyMMdd-HHmmss",
						"EEE dd MMM yyyy, HH:mm:ss"));
			}
			// TOP-UP
			else if (transaction.getStatementFlag() == 1) {
				// Flag 1 is the only case shown in blue; flags 0, 2 and 4 are red.
				vh.imgSrvType.setImageResource(R.drawable.ic_top_up);
				vh.txtSrvType.setText(R.string.top_up);
				vh.txtVehicleNo.setText(transaction.getVehicleNo());
				vh.txtSymbol.setTextColor(context.getResources().getColor(R.color.color_blue));
				vh.txtAmount.setTextColor(context.getResources().getColor(R.color.color_blue));
				vh.txtTime.setText(GeneralUtils.convertDate(transaction.getStatementDate(), "yyyyMMdd-HHmmss",
						"EEE dd MMM yyyy, HH:mm:ss"));
			}
			// REFUND
			else if (transaction.getStatementFlag() == 2) {
				vh.imgSrvType.setImageResource(R.drawable.ic_top_up);
				vh.txtSrvType.setText(R.string.refund);
				vh.txtVehicleNo.setText(transaction.getVehicleNo());
				vh.txtSymbol.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtAmount.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtTime.setText(GeneralUtils.convertDate(transaction.getStatementDate(), "yyyyMMdd-HHmmss",
						"EEE dd MMM yyyy, HH:mm:ss"));
			}
			// TOP-UP SVC FEE
			else if (transaction.getStatementFlag() == 4) {
				vh.imgSrvType.setImageResource(R.drawable.ic_top_up);
				vh.txtSrvType.setText(R.string.top_up_svc_fee);
				vh.txtVehicleNo.setVisibility(View.GONE);
				vh.txtSymbol.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtAmount.setTextColor(context.getResources().getColor(R.color.color_red));
				vh.txtTime.setText(GeneralUtils.convertDate(transaction.getStatementDate(), "yyyyMMdd-HHmmss",
						"EEE dd MMM yyyy, HH:mm:ss"));
			}

			// A flag other than 0, 1, 2 or 4 still gets location and amount here, while icon,
			// label, vehicle number, colours and time stay as the reused holder last had them.
			vh.txtLocation.setText(transaction.getLocation());
			vh.txtAmount.setText(GeneralUtils.formatCurrencyWithoutSymbol(transaction.getAmount()));
		}
	}

	@Override
	public int getItemCount() {
		// Reports one item when the list is empty so the empty-state row appears.
		return transactions.size() > 0 ? transactions.size() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (transactions.size() == 0) {
			return VIEW_TYPE_EMPTY;
		} else {
			return VIEW_TYPE_NORMAL;
		}
	}

	class TransactionVH extends RecyclerView.ViewHolder {

		private ImageView imgSrvType;
		private TextView txtVehicleNo;
		private TextView txtSrvType;
		private TextView txtLocation;
		private TextView txtTime;
		private TextView txtSymbol;
		private TextView txtAmount;

		/**
		 * These fields are read only when binding VIEW_TYPE_NORMAL rows, so a holder built from
		 * the empty layout is never touched through them.
		 */
		private TransactionVH(View view) {
			super(view);
			imgSrvType = (ImageView) view.findViewById(R.id.img_service_type);
			txtVehicleNo = (TextView) view.findViewById(R.id.txt_vehicle_no);
			txtSrvType = (TextView) view.findViewById(R.id.txt_service_type);
			txtLocation = (TextView) view.findViewById(R.id.txt_location);
			txtTime = (TextView) view.findViewById(R.id.txt_time);
			txtSymbol = (TextView) view.findViewById(R.id.txt_symbol);
			txtAmount = (TextView) view.findViewById(R.id.txt_amount);
		}
	}
}
