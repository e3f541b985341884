/*
 * Loads the device's contacts on a background AsyncTask and hands them out in three views: a
 * Hashtable keyed by contact id, all contacts sorted by name, and only the contacts whose first
 * number looks like a Korean mobile number. The shared instance from inst() starts loading at
 * once. prepare() moves mStatus from NotStart to MakingList and starts a MakeListTask. Its
 * doInBackground fills the outer fields, and its completion callback sets Done and notifies
 * whichever listener mListener holds at that moment. loadListAsync replays finished results,
 * restarts a load when refresh is set, or swaps the listener while a load runs. Failures are kept
 * as a stack trace in ErrorReason and reported through onError after onLoadComplete.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

/**
 * 연락처 목록을 관리하는 클래스입니다.
 */
public class SSContactsList
{
	/**
	 * 연락처 하나의 정보를 의미하는 객체입니다.
     */
	public class ContactItem
	{
		/** 연락처 ID */
		public String id;
		/** 이름 */
		public String name;
		/** 전화번호(둘 이상 가지고 있으면 여러개중 첫번재 번호) */
		public String phoneNumber;
		/** 그룹 */
		public String group;
		/** 이메일(둘 이상 가지고 있으면 여러개중 첫번재 이메일 */
		public String email;
        /** 연락처가 가진 모든 번호 리스트 */
        public ArrayList<String> phoneNumbers = new ArrayList<String>();
        /** 연락처가 가진 모든 이메일 리스트 */
        public ArrayList<String> emails = new ArrayList<String>();
	}
	
	/**
	 * 연락처를 정렬하기 위해 사용됩니다.
	 */
	class ContactItemCompare implements Comparator<ContactItem>
	{
		/**
		 * Orders by name with String.compareTo, which compares UTF-16 code units, so a Latin name
		 * such as "Amy" (0x41) sorts before a Hangul name such as "김" (0xAE40);
		 * makeKoreanStyleList later moves the Hangul group to the front. A null item on either
		 * side gives 0. When exactly one name is null, that contact sorts first. Two null names
		 * compare equal.
		 */
		@Override
		public int compare(ContactItem lhs, ContactItem rhs)
		 
		{
            int compareResult = 0;
            
            if(lhs == null || rhs == null)
            {
                return compareResult;
            }
            
            try
            {
                if(lhs.name != null && rhs.name != null)
                {
                    compareResult = lhs.name.compareTo(rhs.name);
                }
                else if(lhs.name != rhs.name)
                {
                    // 이름이 없는 연락처가 앞에 옵니다.
                    compareResult = (lhs.name == null) ? -1 : 1;
                }
            }
            catch (Exception e)
            {
                
            }
            
			return compareResult;
		}
		
	}
	
	
	/**
	 * Load lifecycle: NotStart until prepare() runs, MakingList while MakeListTask runs, and Done
	 * once the task's callback fires; only a refresh request in loadListAsync moves Done back to
	 * NotStart.
	 */
	enum Status
	{
		NotStart,
		MakingList,
		Done,
	}
	
	/**
	 * Shared instance, created lazily by inst().
	 */
	private static SSContactsList mInst = null;
	
	/**
	 * 전체 연락처 목록 인스턴스를 생성합니다.
	 * 필요한기능(목록 가져오기 및 리스너처리)등이 없으면 SSContactsList를 생성해서 사용하는것도 가능합니다.
	 */
	public static SSContactsList inst()
	{
		if(mInst == null)
		{
			mInst = new SSContactsList();
			// Loading starts as soon as the instance exists, so SSUtils.setApp must have run
			// first; otherwise the task finds no Application, finishes with empty lists, and the
			// status still becomes Done.
			mInst.prepare();
		}
		return mInst;
	}

	/** 원본 데이터 HashTable입니다. */
	private Hashtable<String, ContactItem> DictList = new Hashtable<String, SSContactsList.ContactItem>();
	/** DictList로 부터 정렬해서 만들어진 리스트입니다. */
	private ArrayList<ContactItem> ListSortedByName = new ArrayList<SSContactsList.ContactItem>();
	/** 한국 휴대전화 번호를 가진 연락처를 이름순으로 정렬한 리스트입니다 */
	private ArrayList<ContactItem> ListKoreanMobilePhoneSortedByName = new ArrayList<SSContactsList.ContactItem>();

    /** 이름순으로 한국식 스타일로 재정렬 합니다. (한글 이름이 먼저 오고 나머지가 뒤에 옵니다.) */
    public ArrayList<ContactItem> makeKoreanStyleList(ArrayList<ContactItem> originList)
    {
        // Splits the input into two lists, keeps each one's relative order, and puts the Hangul
        // group first. A name-sorted list such as [null-named, "Amy", "김", "박"] becomes ["김", "박",
        // null-named, "Amy"]. Names that are null, empty or start with any other character fall
        // into the second group. The input list is left as is, and a new list is returned.
        ArrayList<ContactItem> resultList = new ArrayList<SSContactsList.ContactItem>();

        ArrayList<ContactItem> krWords = new ArrayList<SSContactsList.ContactItem>();
        ArrayList<ContactItem> enWords = new ArrayList<SSContactsList.ContactItem>();

        for(ContactItem item : originList)
        {
            // 44032('가')~55203('힣')은 한글 음절의 코드 범위입니다.
            if(item.name != null && item.name.length() > 0 && item.name.charAt(0) >= 44032 && item.name.charAt(0) <= 55203)
            {
                krWords.add(item);
            }
            else
            {
                enWords.add(item);
            }
        }

        resultList.addAll(krWords);
        resultList.addAll(enWords);

        return resultList;
    }

	/** 만들어지는 중에 에러가 발생한 경우에 기록된 스택 트레이스 */
	private String ErrorReason = "";
	/** 현재 객체 상태 */
	private Status mStatus	= Status.NotStart;
	/** 비동기 작업을 위한 객체 */
	private MakeListTask mTask = null;
	/** 로딩 완료 노티를 받을 객체 */
	private ListLoadListener mListener = null;
	
	
	/**
	 * 연락처 목록 완료 이벤트를 받기위해 사용되는 인터페이스입니다.
	 * loadListAsync함수로 연락처 가져기를 시도하는 경우 로딩이 완료되면 호출됩니다.
	 */
	public static interface ListLoadListener
	{
		public abstract void onLoadComplete(
				Hashtable<String, ContactItem> listNameDict,
				ArrayList<ContactItem> sameListSortedByName,
				ArrayList<ContactItem> listKoreanMobilePhoneSortedByName);

        public abstract void onError(String reason);
	}
	
	
	/**
	 * 현재 진행 상태에 따라 loadListAsync요청등을 처리해주는 함수입니다.
	 */
	public void loadListAsync(ListLoadListener listener, boolean refresh)
	{
		// The listener is replaced even while a load is running; the running task's callback reads
		// mListener when it finishes, so only the latest listener hears about it. A null listener
		// skips everything below and never starts a load.
		mListener = listener;
				
		if(mListener != null)
		{
            // refresh only matters after a finished load; during MakingList it is ignored and the
            // current run's result is delivered.
            if(refresh && mStatus == Status.Done)
            {
                mStatus = Status.NotStart;
            }

			if(mStatus == Status.Done)
			{
				// Finished results are delivered synchronously on the caller's thread. A stored
				// ErrorReason is repeated after every such delivery until a reload clears it.
				mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);

                if(ErrorReason.length() > 0)
                {
                    mListener.onError(ErrorReason);
                }
			}
			else if(mStatus == Status.NotStart)
			{
				// prepare() checks for NotStart again before it starts a new MakeListTask.
				prepare();
			}
		}
	}

	/** 연락처를 로드하는 작업을 실행합니다. */
	private void prepare()
	{
		// This guard keeps a second task from starting while one is running or after Done.
		if(mStatus != Status.NotStart)
		{
			return;
		}
		
		mStatus	= Status.MakingList;
		
		
		mTask = new MakeListTask();
		mTask.setApp(SSUtils.getApp());
		// The callback is invoked from onPostExecute, so the status change and listener calls
		// happen on the main thread, after doInBackground has replaced the outer lists.
		mTask.setListener(new TaskListener() {
			@Override
			public void onLoadComplete() 
			{
				mStatus = Status.Done;

                if(mListener != null)
                {
                    mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);

                    if(ErrorReason.length() > 0)
                    {
                        mListener.onError(ErrorReason);
                    }
                }
			}
		});
		// An AsyncTask instance can be executed only once, which is why each load builds a new
		// MakeListTask.
		mTask.execute();
	}
	
	/**
	 * MakeListTask작업 완료에 대해 전달해주기 위해서 사용해야 하는 인터페이스입니다.
	 */
	public static interface TaskListener
	{
		public abstract void onLoadComplete();
	}
	
	/**
	 * AsyncTask로 연락처 목록을 가져오는 작업을 실행합니다.
	 */
	public class MakeListTask extends AsyncTask<Long, Long, Long>
	{
		private Application 	mApp 		= null;
		private TaskListener	mListener	= null;
	
		
		public void setApp(Application app)
		{
			mApp = app;
		}
		
		public void setListener(TaskListener listener)
		{
			mListener = listener;
		}

        /**
         * Accepts the HAS_PHONE_NUMBER column text "1" or "true", in any letter case, after
         * trimming; any other text counts as false.
         */
        private boolean isTrue (String str)
        {
            str = str.trim().toLowerCase();
            return Boolean.parseBoolean(str) || str.equalsIgnoreCase("1");
        }

        private String filterPhoneNumberSpecialChar(String phoneNumber)
        {
            // Keeps only ASCII digits, so "+82 10-1234-5678" becomes "821012345678".
            return phoneNumber.replaceAll("[^0-9]", "");
        }

        /**
         * Expects a digits-only number. It counts as Korean mobile when it starts with 01 plus a
         * digit and is longer than three characters, or starts with 821 plus a digit and is longer
         * than four. "01012345678" and "821012345678" both pass; "0212345678" does not. null
         * returns false.
         */
        public boolean isKoreanMobilePhoneNumber(String phoneNumber)
        {
            boolean result = false;

            if(phoneNumber != null)
            {
                int length = phoneNumber.length();

                if(length > 3)
                {
                    String header = phoneNumber.substring(0, 3);

                    if(header.matches("01[0-9]") == true)
                    {
                        result = true;
                    }
                }

                if(result == false && length > 4)
                {
                    String header = phoneNumber.substring(0, 4);

                    if(header.matches("821[0-9]"))
                    {
                        result = true;
                    }
                }
            }

            return result;
        }

		@Override
		protected void onPostExecute(Long result) 
		{
			// Runs on the main thread after doInBackground, including when that returned early
			// because no Application was set.
			super.onPostExecute(result);
			
			if(mListener != null)
			{
				mListener.onLoadComplete();
			}
		}

        /**
         * Reads the outer instance's ErrorReason, the same field the load writes.
         */
        public String getErrorReason()
        {
            return ErrorReason;
        }

		@Override
		protected Long doInBackground(Long... params) 
		{
            if(mApp == null)
            {
                return null;
            }

            // Cleared on each run so an earlier failure is not reported after a successful reload.
            ErrorReason = "";

			// 이전 리스너가 받은 목록은 그대로 두고 새 목록을 만듭니다.
			DictList = new Hashtable<String, SSContactsList.ContactItem>();
			ListSortedByName = new ArrayList<SSContactsList.ContactItem>();
            ListKoreanMobilePhoneSortedByName = new ArrayList<SSContactsList.ContactItem>();

            boolean getContactsListResult = true;

            try
            {
				ContentResolver cr = mApp.getContentResolver();
				// Queries every contact with all columns; each row becomes one ContactItem.
				Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);

				if(cur != null)
				{
					// isCancelled() stops reading further contacts, but the contacts read so far
					// are still listed and sorted below.
					while (cur.moveToNext() && !isCancelled())
					{
						ContactItem newItem = new ContactItem();

						newItem.id = cur.getString(cur.getColumnIndex(BaseColumns._ID));
						newItem.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String hasPhoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // Phone rows are queried only when the contact reports having a number;
                        // otherwise phoneNumbers stays empty and phoneNumber stays null.
                        if (isTrue(hasPhoneNumber))
                        {
                            Cursor cursorPhones = mApp.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { newItem.id }, null);

                            if (cursorPhones != null)
                            {
                                while (cursorPhones.moveToNext())
                                {
                                    String phoneNumber = cursorPhones.getString(cursorPhones.getColumnIndex(Phone.NUMBER));


                                    // Formatting happens before the emergency check and before the
                                    // digits-only filter. From Lollipop on, the two-argument
                                    // formatNumber uses the default locale's country; below that,
                                    // the one-argument form is used.
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                                    }
                                    else
                                    {
                                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
                                    }


                                    if(PhoneNumberUtils.isEmergencyNumber(phoneNumber))
                                    {
                                        // 긴급 전화 번호는 목록에서 제외합니다.
                                        continue;
                                    }

                                    phoneNumber = filterPhoneNumberSpecialChar(phoneNumber);

                                    // Numbers are kept in the order the provider returns them,
                                    // duplicates included.
                                    newItem.phoneNumbers.add(phoneNumber);
                                }

                                cursorPhones.close();
                            }

                            if(newItem.phoneNumbers.size() > 0)
                            {
                                // Only this first number is later tested by
                                // isKoreanMobilePhoneNumber.
                                newItem.phoneNumber = newItem.phoneNumbers.get(0);
                            }
						}

						// Emails are read for every contact, whether or not it has a phone number.
						Cursor cursorEmails = mApp.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { newItem.id }, null);

						if (cursorEmails != null)
						{
							while (cursorEmails.moveToNext())
							{
								String email = cursorEmails.getString(cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

								newItem.emails.add(email);
							}

							cursorEmails.close();
						}

                        if(newItem.emails.size() > 0)
                        {
                            newItem.email = newItem.emails.get(0);
                        }

						// Keyed by contact id, so a repeated id replaces the earlier item.
						DictList.put(newItem.id, newItem);
					}

                    cur.close();
				}
            }
			catch (Exception e)
            {
                // An exception here ends the read loop. DictList keeps the contacts added so far,
                // but the two lists stay empty because getContactsListResult becomes false.
                ErrorReason = SSUtils.makeStackTrace(e);
                getContactsListResult = false;
            }

            // The lists are built only after a read without exceptions that found at least one
            // contact. Hashtable iteration order is arbitrary, so order comes only from the sort
            // below.
            if(getContactsListResult == true && DictList.size() > 0)
            {
                for(ContactItem item : DictList.values())
                {
                    ListSortedByName.add(item);

                    // A contact whose first number is not mobile is left out even if a later
                    // number is.
                    if(isKoreanMobilePhoneNumber(item.phoneNumber))
                    {
                        ListKoreanMobilePhoneSortedByName.add(item);
                    }
                }

                boolean sortResult = true;

                try
                {
                    // The JDK reads this property to choose the legacy merge sort over TimSort.
                    // TimSort throws IllegalArgumentException when a comparator breaks its
                    // contract, and the catch below handles that too. If setProperty itself
                    // throws, sorting is skipped.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                }
                catch(Exception e)
                {
                    ErrorReason = SSUtils.makeStackTrace(e);
                    sortResult = false;
                }


                if(sortResult == true)
                {
                    try
                    {
                        // If either sort throws, ErrorReason holds the trace and the Hangul
                        // reordering is skipped. The lists stay in whatever order they reached,
                        // and the listener then gets onLoadComplete followed by onError.
                        Collections.sort(ListSortedByName, new ContactItemCompare());
                        Collections.sort(ListKoreanMobilePhoneSortedByName, new ContactItemCompare());
                    }
                    catch(IllegalArgumentException e)
                    {
                        ErrorReason = SSUtils.makeStackTrace(e);
                        sortResult = false;
                    }

                    if(sortResult == true)
                    {
                        // Both fields are reassigned to the new reordered lists returned by
                        // makeKoreanStyleList.
                        ListSortedByName = makeKoreanStyleList(ListSortedByName);
                        ListKoreanMobilePhoneSortedByName = makeKoreanStyleList(ListKoreanMobilePhoneSortedByName);
                    }
                }
            }

			// onPostExecute ignores this value; results travel only through the outer fields.
			return null;
		}
	}
}
