CREATE TABLE IF NOT EXISTS limitbean (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, gametime INTEGER, money INTEGER);
INSERT INTO limitbean (date, gametime, money) VALUES (strftime('%Y%m%d', 'now', 'localtime'), 3598, 0);
