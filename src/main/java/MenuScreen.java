import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public class MenuScreen
{

	public int returnState; //後で戻る用のステータス
	public int nextState; //現在開始中のゲームの行き先
	public Image backgroundImage;  //ロゴや広告を表示するときの一時イメージ
	public Image[] images;

	public int frameCount; //アニメーション用のフレームカウンタ

	public String dialogText;  //はい/いいえを問う質問文字列

	public int cursor;	//シンプルなカーソルの位置用の変数
	/**
	 * Static and not cleared by the cursor reset on screen changes, so the menus keep their
	 * position across screens.
	 */
	public static int selectedIndex;		//より複雑なカーソルの位置用の変数

	//カーソルの位置によって操作可能なコマンドが変わるようなメニュー用の配列
	public static final int menuOptions[][] =
	{ {4, 0, 0, 2, 3}, //トップメニュー
	  {9, 16, 10, 15, 12, 1, 14, 13, 3} //ゲーム開始中メニュー
	};

	public int defaultValue = 150;

	//矢印(両サイド)を表示
	public void drawCursor(int y)
	{
		// (frameCount / 4) % 6 steps 0..5 every 4 frames, so the right arrow moves between x 105
		// and 110 and the left between 14 and 9, then both snap back.
		GameScreen.drawImageCheck(0, 0, 8, 11, 105 + (frameCount / 4) % 6, y, GameScreen.sprites[9]); //画面右
		GameScreen.drawImageCheck(0, 0, 8, 11, 14 - (frameCount / 4) % 6, y, GameScreen.sprites[8]); //画面左
	}

	//カーソルの動き(上下左右)
	public void moveCursor(int maxIndex)
	{
		// The move is applied only while a key is down; keyCode is cleared afterwards so one press
		// moves the cursor once.
		if (GameScreen.keyDown == false)
		{
			return; //キーが押されてなければ項目はかわらないのでそのまま帰る
		}

		if (GameScreen.keyCode == Display.KEY_UP)
		{
			cursor--; //項目を上向けに
		}
		if (GameScreen.keyCode == Display.KEY_DOWN)
		{
			cursor++; //項目を下向けに
		}


		if (GameScreen.keyCode == Display.KEY_LEFT)
		{
			cursor--;
		}
		if (GameScreen.keyCode == Display.KEY_RIGHT)
		{
			cursor++;
		}

		//はみ出し処理
		if (cursor < 0)
		{
			// maxIndex is inclusive: moveCursor(2) cycles 0, 1, 2 and wraps at both ends.
			cursor  = maxIndex; //最後の項目
		}
		if (cursor > maxIndex)
		{
			cursor = 0; //最初の項目
		}

		GameScreen.keyCode = 0;
	}

	///////////////////

	public int updateState(Graphics graphics, int key, boolean pressedFlag, int width, int height)
	{
		// Compared after the switch to detect a screen change, which resets soft keys and the
		// cursor.
		int prevState = GameScreen.screenState;  //どの画面にいたかを保持
		int originalState = GameScreen.screenState; //現在の画面を保持

		// 0 selects the top menu row and 1 the in-game row. This is GameScreen.nextState, not the
		// field nextState, which holds the screen to enter after rider selection.
		int menuIndex = GameScreen.nextState; //メニューの種類

		if (GameScreen.titleImage == null)
		{
			GameScreen.releaseImages();
		}

		//テキストのスクロール表示中は画面を消さない
		if (originalState != 3 && originalState != 5)
			GameScreen.clearScreen();

		frameCount++; //アニメーション用に常に動かす


		int screenIndex = originalState; //遷移先の画面（変化なしなら現在の画面）
		switch (originalState)
		{

			/*==============================================
			* CONFIRMATION QUESTION
			*==============================================
			*/
			case -99: //確認ダイアログ
				// Any select returns to returnState; keys are cleared every frame so input during
				// the dialog does not carry over.
				GameScreen.instance.drawTextStyle(dialogText, 0, 4, 10);  //メッセージの表示

				if (GameScreen.isSelectPressed())
				{
					screenIndex = returnState;
					GameScreen.listOffset = 0;
				}

				GameScreen.keyDown = false;
				GameScreen.keyHold = 0;
				GameScreen.keyCode = 0;
				break;

			/*==============================================
			* INSTRUCTIONS
			*==============================================
			*/
			case 3:

				if ((GameScreen.listOffset % GameScreen.lineHeight) == 0)
				{
					//１行分ずつ１行上方向に流していく
					GameScreen.clearScreen();
					GameScreen.instance.drawTextLines(GameScreen.instance.texts[1], 0, 26 + GameScreen.listOffset, 2);
				}

				// Scrolling continues while this estimate exceeds the screen height; with
				// lineHeight 12, lineCount 10 and height 120, it stops at listOffset -36, where
				// 28 - 36 + 120 = 112, a line boundary that also triggers a redraw.
				if (28 + (GameScreen.listOffset / GameScreen.lineHeight)*GameScreen.lineHeight + GameScreen.lineCount*GameScreen.lineHeight > height)
					GameScreen.listOffset--;

				if (GameScreen.isSelectPressed())
				{
					screenIndex = 4; // goto main menu
					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
				}

				break;


			/*==============================================
			* MAIN / GAME MENU 開始中メイン画面
			*==============================================
			*/
			case 4: //TOP MENU

				//ローディングタイマーを0にセット
				GameScreen.listOffset = 0;

				//ゲーム中メニューではレースのラベルを消す
				if (menuIndex == 1)
					GameScreen.race.trackName = null;

				//==========================
				//トップメニュー
				//==========================

				if (menuIndex == 0) //0はトップメニュー
				{
					//メニューの文字列の切り替え
					if (Moto.soundEnabled == true)
						menuOptions[menuIndex][1] = 5; //音ON
					else
						menuOptions[menuIndex][1] = 6; //音OFF

					// menuOptions is final but its contents are not; entries 1 and 2 of the top
					// menu are rewritten every frame so the shown label follows the current
					// setting.
					if (Moto.vibrateEnabled == true)  //バイブON/OFF
						menuOptions[menuIndex][2] = 7;  //振動させる
					else
						menuOptions[menuIndex][2] = 8;
				}

			
				//メニューのテキストを表示
				int menuTextIndex = menuOptions[menuIndex][selectedIndex];     //メインメニューのテキストを選択
				String menuText = GameScreen.instance.texts[18][menuTextIndex];

				//カーソルの表示
				drawCursor(height / 2);
				GameScreen.instance.drawTextStyle(menuText, 0, height / 2 + 1, 2);

				//カーソル移動ボタン
				if (pressedFlag)
				{
					if (key == Display.KEY_LEFT) //前の項目へ
					{
						if (selectedIndex > 0)
							selectedIndex--;
						else
							selectedIndex = menuOptions[menuIndex].length - 1; //最後の項目へ
					}

					//カーソル移動ボタン
					if (key == Display.KEY_RIGHT) //次の項目へ
					{
						if (selectedIndex < menuOptions[menuIndex].length - 1)
							selectedIndex++;
						else
							selectedIndex = 0; //最初の項目へ
					}

					if (key == Display.KEY_POUND) //ゲーム中メニューから説明画面へ
					{
						if (menuIndex == 1)
							screenIndex = 3;
					}

					//決定キーを押して選択したときの処理

						if (GameScreen.isSelectPressed() == true)
						{
							// Menu values are both command IDs and indices into texts[18]. Each
							// on/off pair shares one toggle, so selecting either label flips the
							// setting.
							switch (menuOptions[menuIndex][selectedIndex])
							{
							
								//==========================
								//メインメニュー
								//==========================

								case 1:
									screenIndex = 5;
									break;

								case 2:
									screenIndex = 4; //update state(4)
									GameScreen.nextState = 1; //ゲーム開始中メニューへ
									break;


								case 3:
									screenIndex = -99; //確認ダイアログ
									returnState = 6;
									dialogText = (GameScreen.instance.texts[39][0]);
									break;


								//==========================
								//ゲームプレイメニュー
								//==========================

								case 4:
									screenIndex = menuIndex;
									break;
									
									
								case 5: //音ON
								case 6: //音OFF
										//サウンドON/OFFの切替
									Moto.soundEnabled = !Moto.soundEnabled;

									if (Moto.soundEnabled == false) //OFFにしたときは即止める
										GameScreen.instance.stopSound();
									else
										GameScreen.instance.playSound(0,1,false);
								break;


								case 7: //バイブON
								case 8: //バイブOFF
										//バイブON/OFFの切替
									Moto.vibrateEnabled = !Moto.vibrateEnabled;
								break;

								case 9:
									nextState = 7; //モード選択後はスクリーン番号7へ
									GameScreen.resetRace();
									GameScreen.raceMode = 0;
									screenIndex = 33; //モードセレクト
									break;

								case 15:
								case 10:

									returnState = 4; //開始中メインメニュー
									
									screenIndex = -99; //確認ダイアログ

									dialogText = (GameScreen.instance.texts[39][0]);
									break;
							
								case 12: //設定画面

									screenIndex = 41;

									cursor = 0; //カーソル初期化
									break;

								case 14:

									screenIndex = 42;
									break;

								case 13:
									screenIndex = 3; //説明画面
									break;

								case 16:
									screenIndex = 34; //ロゴ表示シーケンス
									System.gc(); //未使用のobject参照を回収
									break;

								default:
									break;
							}
					}


					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
					GameScreen.keyDown = false;
				}
				break;

			/*==============================================
			*  スクロールテキスト表示
			*==============================================
			*/
			case 5:
				{
					if ((GameScreen.listOffset % GameScreen.lineHeight) == 0)
					{
						//１行分ずつ１行上方向に流す
						GameScreen.clearScreen();
						GameScreen.instance.drawTextLines(GameScreen.instance.texts[0], 0, 26 + GameScreen.listOffset, 2);
					}

					if (28 + (GameScreen.listOffset / GameScreen.lineHeight)*GameScreen.lineHeight + GameScreen.lineCount*GameScreen.lineHeight > height)
						GameScreen.listOffset--;

					if (GameScreen.isSelectPressed())
					{
						screenIndex = 4; // goto main menu
						GameScreen.keyCode = 0;
						GameScreen.keyHold = 0;
					}

				}
				break;


			/*==============================================
			*  コースセレクト
			*==============================================
			*/
			case 7:

				if (pressedFlag == true)
				{
					if (GameScreen.isSelectPressed())
					{
						// Only course 0 goes to track info; others open the dialog.
						if (cursor == 0)
						{
							GameScreen.instance.playSound(1,1,false);
							screenIndex = 8; //トラック情報画面へ
							GameScreen.race.loadTrack(cursor);  //トラックのデータを取得
						}
						else
						{
							returnState = 7; //コースセレクト画面に戻る
							screenIndex = -99; //確認ダイアログ
							dialogText = GameScreen.instance.texts[39][0];
						}
					}

					moveCursor(8);

					//キーを受けた後の初期化
					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
					GameScreen.keyDown = false;
				}

				//テキストの表示
				drawCursor(40);
				GameScreen.instance.drawTextStyle(GameScreen.instance.texts[2][cursor], 0, 20, 2);


				//コースのアイコンの表示
				if (cursor < 8)
				{
					GameScreen.drawImageCheck(0, 0, 22, 13, width / 2 - 12, 40, GameScreen.sprites[cursor]);
				}

				break;

			/*==============================================
			* トラック情報画面
			*==============================================
			*/
			case 8:

			{
				//背景アニメーションの流れる位置を決める
				int trackStrips = frameCount % width;
				if (trackStrips < -width)
					trackStrips += width; //スクロールのループ設定

				//帯状部分のアニメーション
				graphics.setColor(Graphics.getColorOfRGB(GameScreen.race.skyColor[0], GameScreen.race.skyColor[1], GameScreen.race.skyColor[2]));
				graphics.fillRect(0, 24, width, 30);      //スクロールエリアの描画

				GameScreen.drawImageCheck(0, 0, width, 23, -trackStrips, 31, GameScreen.backgrounds[0]);
				GameScreen.drawImageCheck(0, 0, width, 23, -trackStrips + width, 31, GameScreen.backgrounds[0]);

				trackStrips = (2 * frameCount) % width;   //2倍の速度

				if (trackStrips < -width)
					trackStrips += width; //スクロールのループ設定

				GameScreen.drawImageCheck(0, 0, width, 16, -trackStrips, 38, GameScreen.backgrounds[1]);
				GameScreen.drawImageCheck(0, 0, width, 16, -trackStrips + width, 38, GameScreen.backgrounds[1]);


				//テキストの表示
				GameScreen.setTextStyle(width/2, 4, 0);  //タイトル
				GameScreen.appendText(GameScreen.race.trackName); //トラックの題名
				int textStartY = 44;

				GameScreen.setTextStyle(width / 10, 70, 1);   //左コラム

				//フラグの表示
				GameScreen.drawImageCheck(0, 0, 15, 15, width-width / 5, GameScreen.textY - 3, GameScreen.sprites[10 + GameScreen.race.weather]);

				//トラックのデータ
				GameScreen.appendText(GameScreen.instance.texts[3][0] + ": ");
				GameScreen.textY += GameScreen.lineHeight;

				// Shown length is segmentCount times 17; segmentCount 20 displays 340.
				GameScreen.appendText(GameScreen.instance.texts[3][1] + ": " + GameScreen.race.segmentCount * 17); //トラックの長さ
				GameScreen.textY += GameScreen.lineHeight;

				GameScreen.appendText(GameScreen.instance.texts[3][2] + ": " + GameScreen.race.laps);

				GameScreen.drawAlignedText(GameScreen.instance.texts[17][0], 5, height - 14, 1);
				GameScreen.drawAlignedText(GameScreen.instance.texts[17][1], width - 5, height - 14, -1);


				//キー入力
				if (pressedFlag)
				{
					if (GameScreen.isSelectPressed())
					{
						// Stats come from the table row for setup: top speed, acceleration,
						// handling.
						screenIndex = -2;

						//セッティングごとのプレイヤーの性能
						int[][] setupStats =
							{ {250, 4, 12}, {240, 5, 12}, {240, 4, 14}, {225, 5, 14}, {250, 5, 10},
							  {250, 3, 14} };
						GameScreen.riders[0].maxSpeed = setupStats[GameScreen.riders[0].setup][0];
						GameScreen.riders[0].accel = setupStats[GameScreen.riders[0].setup][1];
						GameScreen.riders[0].steerRate = setupStats[GameScreen.riders[0].setup][2];
					}

					// Checked after select, so when both are true the settings screen replaces -2.
					if (GameScreen.isSoftKey1Pressed() == true)
					{
						screenIndex = 12; //セッティング画面へ

						GameScreen.instance.playSound(2,1,false);
					}

					//キーを受けた後の初期化
					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
					GameScreen.keyDown = false;
				}
			}

				break;


			/*==============================================
			* セッティング画面
			*==============================================
			*/
			case 12:
				{
					//セッティングごとの円グラフ（開始角度, 角度）×3
					short[][] pieSlices =
						{ {45, 120, 165, 120, 285, 120}, {60, 105, 165, 150, 315, 105},
						  {75, 105, 180, 105, 285, 150}, {90, 80, 170, 140, 310, 140}, {40, 120, 160, 150, 310, 90},
						  {60, 120, 180, 90, 270, 150} };

					GameScreen.drawAlignedText(GameScreen.instance.texts[16][0], 5, height - 14, 1);
					GameScreen.drawAlignedText(GameScreen.instance.texts[16][1], width - 5, height - 14, -1);

					//角度を5%単位の割合に変換
					int thirdPercent = pieSlices[GameScreen.riders[0].setup][5] * 10 / 36 / 5 * 5;
					int secondPercent = pieSlices[GameScreen.riders[0].setup][3] * 10 / 36 / 5 * 5;

					GameScreen.instance.drawTextStyle(GameScreen.instance.texts[26][0] + " " + (100 - secondPercent - thirdPercent) + "%", width / 10, 26, 0);
					GameScreen.instance.drawTextStyle(GameScreen.instance.texts[26][1] + " " + thirdPercent + "%", width / 10, 26 + GameScreen.lineHeight, 0);
					GameScreen.instance.drawTextStyle(GameScreen.instance.texts[26][2] + " " + secondPercent + "%", width / 10, 26 + GameScreen.lineHeight * 2, 0);

					//凡例の色
					graphics.setColor(Graphics.getColorOfRGB(120, 218, 255));
					graphics.fillRect(130, 30, 8, 8);
					graphics.setColor(Graphics.getColorOfRGB(225, 245, 255));
					graphics.fillRect(130, 70, 8, 8);
					graphics.setColor(Graphics.getColorOfRGB(0, 174, 239));
					graphics.fillRect(130, 50, 8, 8);

					if (pressedFlag)
					{
						if (GameScreen.isSelectPressed())
						{
							screenIndex = 8; //トラック情報画面に戻る
							GameScreen.instance.playSound(1,1,false);
						}

						if (GameScreen.isSoftKey1Pressed())
						{
							//次のセッティングへ
							GameScreen.riders[0].setup = (GameScreen.riders[0].setup + 1) % 6;
						}

						//キーを受けた後の初期化
						GameScreen.keyCode = 0;
						GameScreen.keyHold = 0;
						GameScreen.keyDown = false;
					}
				}
				break;


			/*==============================================
			* ロゴ表示シーケンス
			*==============================================
			*/
			case 34:
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height); //黒で塗りつぶす

				GameScreen.instance.drawStyledText(GameScreen.instance.texts[37][0], 0, 4, 0xffffff /*color*/, 10);
				// Each logo step draws once and moves on; the next step's pause sleeps while the
				// last drawing stays on screen, 16 seconds in total.
				screenIndex = 34 + 1;
				break;

			case 34+1:
				pause(2000);
				backgroundImage = GameScreen.instance.loadImageFromTable(1, 5);
				graphics.drawImage(backgroundImage, 0, 0);

				screenIndex = 34+2;
				break;

			case 34+2:
				pause(2000);
				backgroundImage = GameScreen.instance.loadImageFromTable(1, 6);
				graphics.drawImage(backgroundImage, 0, 0);
				// Dropping the reference lets the image be collected once drawn.
				backgroundImage = null;

				screenIndex = 34+3;
				break;

			case 34+3:
				pause(2000);
				GameScreen.instance.drawStyledText(GameScreen.instance.texts[38][0], 0, 0, 0xffffff /*color*/, 10);

				screenIndex = 34+4;
				break;

			case 34+4:
				pause(10000); // pause before returning to main menu
				screenIndex = 4;
				GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_1,GameScreen.instance.texts[31][0]);
				GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_2,GameScreen.instance.texts[31][0]);
				break;

			default:
				break;


			// Placed after default but still reached by value 40.
			case 40:
				Moto.pausedFlag = true;

				//ここではkeydown状態を問わない

				if (backgroundImage == null)
				{
					// Loaded only once while null; cleared when a key leaves the screen.
					backgroundImage = GameScreen.instance.loadImageFromTable(1, 7);
					GameScreen.instance.playSound(0,1,false);
				}

					GameScreen.drawImageCheck(0, 0, width, height, 0, 0, backgroundImage);


				if (pressedFlag == true)
				{
					GameScreen.changeScreen(4,1);
					screenIndex = 4; //トップメニュー
					backgroundImage = null; //イメージの解放
				}

				break;

			/*==============================================
			* ユーザーの設定変更などを扱う画面
			*==============================================
			*/
			case 41:
			{

				//設定項目の文字列の切り替え
				String menuTextSound = null;
				if (Moto.soundEnabled == true)
					menuTextSound = GameScreen.instance.texts[18][5]; //音ON
				else
					menuTextSound = GameScreen.instance.texts[18][6]; //音OFF

				String menuTextVib =null; 
				if (Moto.vibrateEnabled == true)  //バイブON/OFF
					menuTextVib = GameScreen.instance.texts[18][7];  //振動させる
				else
					menuTextVib = (GameScreen.instance.texts[18][8]);

				String menuTextWeather =null; 
				if (Moto.weatherEnabled == true)  //天候
					menuTextWeather = (GameScreen.instance.texts[19][0]); //ON
				else
					menuTextWeather = (GameScreen.instance.texts[20][0]); //OFF

				//カーソルの表示
				drawCursor(height / 2);

				// menuText is the local declared under case 4, which a switch shares with later
				// cases; it is assigned here before use, and a cursor outside 0..4 shows an empty
				// line.
				menuText = "";
				switch (cursor)
				{
					case 0: //back to main menu
						menuText = GameScreen.instance.texts[13][0]; //back to main menu
						break;

					case 1:
						menuText = GameScreen.instance.texts[15][0] + ": " + Moto.playerName; //change player name
						break;

					case 2:
						menuText = GameScreen.instance.texts[14][0] + ": " + menuTextWeather; //toggle weather on/off
						break;

					case 3:
						menuText = menuTextSound;
						break;

					case 4:
						menuText = menuTextVib;
						break;
				}

				GameScreen.instance.drawTextStyle(menuText, 0, height / 2 + 1, 2);


				//キー入力の処理
				if (pressedFlag)
				{
					if (GameScreen.isSelectPressed())
					{
						switch (cursor)
						{
							case 0:
								screenIndex = 4; //back to main menu
								break;

							case 1:
								Moto.instance.showNameInput(); //change player name
								break;

							case 2:
								Moto.weatherEnabled = !Moto.weatherEnabled; //天候のON/OFF切り替え
								break;

							case 3:
								Moto.soundEnabled = !Moto.soundEnabled;
								if (Moto.soundEnabled == false) //OFFにしたときは即止める
									GameScreen.instance.stopSound();
								else
									GameScreen.instance.playSound(0,1,false);
								break;

							case 4:
								Moto.vibrateEnabled = !Moto.vibrateEnabled;
								break;
						}
					}
					moveCursor(4); //一番下の項目まで移動可
					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
					GameScreen.keyDown = false;
				}
			}

				break;


			/*==============================================
			* END RACE
			*==============================================
			*/
			case 11:

				int color;
				for (int i = 0; i < 3; ++i)
				{
					//カーソルの位置に応じて色を変化
					color = 0xffff00 + (((cursor == i) ? 0 : 255));
					GameScreen.instance.drawStyledText(GameScreen.instance.texts[9][i], 0, 40 + (20 * i), color, 2);
				}

				if (pressedFlag)
				{
					if (GameScreen.isSelectPressed())
					{
						switch (cursor)
						{
							case 0:
								GameScreen.resetRace(); //レース開始前の初期化
								screenIndex = 8; //トラック情報画面へ
								GameScreen.instance.playSound(1,1,false);
								// raceIndex is advanced before loadTrack, so the next track loads.
								// Only this choice saves progress.
								GameScreen.race.loadTrack(++GameScreen.raceIndex); //次のレースへ

								Moto.selectedIndex = GameScreen.raceIndex; //選択済み大会
								// Eight riders; each one's points are stored as its score.
								for (int i2 = 0; i2 < 8; ++i2)
									Moto.scores[i2] = GameScreen.riders[i2].points; //各人の得点

								Moto.instance.saveSettings();
								break;

							case 1:
								GameScreen.resetRace(); //レース開始前の初期化
								screenIndex = 8; //トラック情報画面へ
								GameScreen.instance.playSound(1,1,false);
								GameScreen.race.loadTrack(++GameScreen.raceIndex); //次のレースへ


								break;

							case 2:
								screenIndex = 4; //メニューに戻る
								break;
						}
					}

					moveCursor(2); //一番下の項目まで移動可
					GameScreen.keyCode = 0;
					GameScreen.keyHold = 0;
					GameScreen.keyDown = false;
				}


				break;


			/*==============================================
			* 大会選択画面
			*==============================================
			*/
			case 10:
				{
					//カーソル表示
					drawCursor(25);

					//テキストの表示
					GameScreen.instance.drawTextStyle(GameScreen.instance.texts[8][cursor], 0, 26, 2);


					if (cursor == 0)
					{
						//補足テキスト
						GameScreen.instance.drawTextStyle(GameScreen.instance.texts[10][2] + " - " + GameScreen.instance.texts[2][Moto.selectedIndex],
															4, 26 + 2 * height / 6, 0);

						// Needs Moto.mode of at least 1; mode is copied from rank, which mode
						// select sets to 2.
						GameScreen.instance.drawTextStyle(GameScreen.instance.texts[10][3] + " - " + GameScreen.instance.texts[23][Moto.mode - 1],
															4, 26 + 3 * height / 6, 0);
					}

					if (pressedFlag)
					{
						if (GameScreen.isSelectPressed())
						{
							switch (cursor)
							{
								//保存した大会の続きから開始
								case 0:
									GameScreen.resetChampionship(); //レース中のライダーデータの初期化
									GameScreen.raceMode = 1;
									GameScreen.raceIndex = Moto.selectedIndex;
									for (int i2 = 0; i2 < 8; ++i2)
										GameScreen.riders[i2].points = Moto.scores[i2]; //各人の得点

									// Rider 0 keeps the saved name; riders 1 to 7 take the names
									// for the saved mode.
									for (int i2=1; i2<8; ++i2)
										GameScreen.riders[i2].name = GameScreen.riderNames[Moto.mode-1][i2];

									GameScreen.riders[0].name = Moto.defaultName; //主人公

									screenIndex = 8; //トラック情報画面へ
									GameScreen.instance.playSound(1,1,false);
									GameScreen.race.loadTrack(GameScreen.raceIndex); //大会のコースを設定
									break;

								//最初から開始
								case 1:
									GameScreen.resetChampionship(); //レース中のライダーデータの初期化
									GameScreen.raceMode = 1;
									Moto.championshipWeather = Moto.weatherEnabled;
									Moto.defaultName = GameScreen.riders[0].name; //主人公
									Moto.mode = Moto.rank; //モードの切り替え

									screenIndex = 8; //トラック情報画面へ
									GameScreen.instance.playSound(1,1,false);
									GameScreen.race.loadTrack(0); //最初のコースを設定
									break;

								//メニューに戻る
								case 2:
									screenIndex = 4; //update state (4)
									break;
								default:
									break;
							}
						}

						//カーソル移動の処理
						moveCursor(2);

						//キーを受けた後の初期化
						GameScreen.keyCode = 0;
						GameScreen.keyHold = 0;
						GameScreen.keyDown = false;
					}
					
				}
				break;


			/*==============================================
			* RACE MODE SELECT
			*==============================================
			*/
			case 33:
				GameScreen.instance.drawTextLines(GameScreen.instance.texts[24], 0, 4, 2);

				for (int i = 0; i < 3; ++i)
				{
					GameScreen.textColor = 0xffffff; //選択された項目は白
					if (i != cursor)
					{
						GameScreen.textColor = 0x80b8ff; //選択されていない項目は水色
					}
					// Items are centred on the middle one; height 120 and lineHeight 12 give y 48,
					// 60 and 72.
					GameScreen.instance.drawStyledText(GameScreen.instance.texts[23][i], 0, -GameScreen.lineHeight + height / 2 + GameScreen.lineHeight * i, GameScreen.textColor, 2);
				}

				if (GameScreen.isSelectPressed())
				{
					// Only the second mode continues; the others open the dialog.
					if (cursor == 1)
					{
						Moto.rank = cursor + 1;
						screenIndex = 44; //ライダー選択へ
						// images is owned here until a rider is picked, when it is dropped.
						GameScreen.changeScreen(44,1);
						images = GameScreen.instance.loadImageArray(9, 6);
					}
					else
					{
						returnState = 33; //モードセレクトに戻る
						screenIndex = -99; //確認ダイアログ
						GameScreen.keyHold = 0;
						dialogText = GameScreen.instance.texts[39][0];
					}
				}

				moveCursor(2);
				break;

		case 44: //ライダー選択

			//プレイヤー名の更新
			GameScreen.leaderNames[0][0] = Moto.playerName;

			//画面の表示
			int slot = (Moto.rank - 1)*2 + cursor;
			// Two portraits per rank; rank 2 with cursor 1 gives slot 3 of the array loaded when
			// leaving mode select.
			GameScreen.drawImageCheck(0, 0, 30, 36, width / 2 - 15, height - 36 - 26, images[slot]);

			String[] lines  = GameScreen.leaderNames[Moto.rank-1];
			drawCursor(26+GameScreen.lineHeight*2 -1);


			GameScreen.instance.drawTextLines(GameScreen.instance.texts[34], 0, 4, 2);
			// The second rider stays locked until achievements for this rank is true; the select
			// check below uses the same rule.
			if (cursor == 1 && Moto.instance.achievements[Moto.rank-1]==false)
				GameScreen.instance.drawTextLines(GameScreen.instance.texts[36], 0,height - 20, 4098);

			GameScreen.instance.drawTextStyle(lines[cursor], 0, (26+GameScreen.lineHeight) + GameScreen.lineHeight, 2);

				//未解放のライダーは選べない
				if (GameScreen.isSelectPressed() && (cursor!=1 || Moto.instance.achievements[Moto.rank-1]==true))
				{
					images = null;
					GameScreen.changeScreen(nextState, 1);

					screenIndex = nextState;
						
					GameScreen.riders[0].name = lines[cursor]; //プレイヤーの名前
					for (int i = 1; i < 8; ++i)
						GameScreen.riders[i].name = GameScreen.riderNames[Moto.rank-1][i]; //他7人の名前 
						
					// Picking the second rider gives the first entry's name to rider 5.
					if (cursor==1)
						GameScreen.riders[5].name = lines[0];
				}

				moveCursor(1);
				break;

			}

			/*==============================================
			* SOFT KEY CHANGE
			*==============================================
			*/
			if (screenIndex != prevState)
			{
				//画面遷移直後の処理
				switch (screenIndex)
				{
					case 8: //トラック情報画面
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_1,GameScreen.instance.texts[17][0]);
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_2,GameScreen.instance.texts[17][1]);
						break;

					case 12: //セッティング画面
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_1,GameScreen.instance.texts[16][0]);
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_2,GameScreen.instance.texts[16][1]);
						break;

					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
						//ソフトキーのラベルを消す
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_1,null);
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_2,null);
						break;

					default:
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_1,GameScreen.instance.texts[31][0]);
						GameScreen.instance.setSoftLabel(Frame.SOFT_KEY_2,GameScreen.instance.texts[31][0]);
						break;
				}
			}

				/*==============================================
				* カーソルの初期化
				*==============================================
				*/
				if (screenIndex != prevState)
				{
					cursor = 0; //カーソルの位置を最上部に
					// Mode select starts on the second item, the only one that proceeds.
					if (screenIndex == 33/*モードセレクト*/)
						cursor = 1; //カーソルの位置を2番目に
				}


				return screenIndex;
		}


		
	/**
	 * Blocks the calling thread, so no frames are drawn; an interrupt ends the pause early with no
	 * error.
	 */
	public void pause(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (Exception ex) {}
	}
}
