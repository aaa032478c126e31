package matrix.db;

import com.calnera.jdl.bosErrorObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MQLExecParams;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class AuditLogIterator extends IteratorBase<AuditLogItem, List<AuditLogItem>,bosErrorObject, AuditLogParams>{

	public AuditLogIterator(Context ctx, AuditLogParams params) throws MatrixException {
		super(ctx, params);
	}

	/**
	 * Initializes instance of {@link AuditLogIterator}.
	 * <p>This method:
	 * <ul>
	 * <li> Associates new buffer array with {@link #_buf}.</li>
	 * <li> Evaluates "list auditlog" to get transaction ids.</li>
	 * <li> Initializes {@link #_idList}.</li>
	 * </ul>
	 */
	@Override
	protected void init() throws Exception {
		// The page buffer starts empty, so the first loadNextPage fetches.
		_buf = new ArrayList<>();
		// "everytenant" is added only when _params._everyTenant is set.
		try (MQLExecWithBindParams.MQLIterator mqlItr = MQLExecWithBindParams.getParams()
				.setCmd("list auditlog " + (_params._everyTenant ? "everytenant" : ""))
				.setSelects("transaction").getIterator(_ctx)) {

			// Ids are kept in the order the list command returned them.
			_idList = new LinkedList<>(mqlItr.stream()
											 .map(x -> x.getSelectData("transaction"))
											 .collect(Collectors.toCollection(StringList::new)));
		}
	}
	
	/**
	 * Loads next page of audit log entries, unless the buffer still holds entries.
	 * <p>Depending on {@link #_params}, the page, taken from {@link #nextIdPage()}, consists of one of 2 types:
	 * <ul>
	 * <li> Items holding just audit log identifiers, if they were requested explicitly.</li>
	 * <li> Full item objects, whose payload is evaluated via "print auditlog $1 $2".</li>
	 * </ul>
	 */
	@Override
	void loadNextPage() throws MatrixException {
		try {
			// A new page is loaded only after the buffer has been drained. An empty id page leaves
			// the buffer empty.
			if(!_buf.isEmpty()) {
				return;
			}
			
			StringList itemIds = nextIdPage();
			if (itemIds.isEmpty()) {
				return;
			} else if (_params._idsOnly) {
				// Ids-only mode replaces the buffer without issuing one print per item.
				_buf = itemIds.stream().map((x)-> new AuditLogItem(x, "")).collect(Collectors.toList());
			} else {
				for (String transactionId : itemIds) {
					// print the payload of each entry, dropping the output's first line
					String output = MQLExecParams.getParams().setCmd("print auditlog $1 $2").setArgs(transactionId, "payload").useStreaming(true).exec(_ctx);
					// The substring starts after the first newline; an output of one line is kept
					// whole.
					String payload = output.substring(output.indexOf('\n') + 1);
					_buf.add(new AuditLogItem(transactionId, payload));
				}
			}
		} catch(Exception e) {
			// Wrapped only when the exception is not already a MatrixException.
			throw MatrixException.wrapIfNeeded(e);
		}
	}
}
